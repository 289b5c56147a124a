/*
 * Stores which app ids are subscribed for notifications, per gallery, in the
 * AppsSubscribedForNotifications table. updateSubscriptionsInDatabase reads the stored ids for a
 * gallery, compares them with the wanted set, and inserts and deletes rows to match. It then
 * returns the difference so callers can act on it. Each read or write opens and closes its own
 * database helper. The class also serves the debug dump plugin by printing every stored
 * subscription.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valmeMex.valmeMex.debug.NotificationDumpAppPlugin;
import valmeMex.valmeMex.util.Util;

public class NotificationSubscriptionPersistenceLayer implements NotificationDumpAppPlugin.NotificationDumpAppPluginListener {

    /**
     * Gallery used by the single-argument subscribe method.
     */
    private static final String DEFAULT_APP_GALLERY_NAME = "default_app_gallery";
    Context context;

    public NotificationSubscriptionPersistenceLayer(Context inContext) {
        context = inContext;
    }

    public SubscriptionDelta updateSubscriptionsInDatabase(String galleryId,
                                                           final Collection<String> appSubscriptions) {
        // Example: stored [A, B] and wanted [B, C] give toSubscribeTo [C] and toUnsubcribeFrom
        // [A]; B is left alone.
        List<String> currentSubscriptionsList = Arrays.asList(getNotificationSubscriptions(galleryId));
        final ArrayList<String> toSubscribeTo = new ArrayList<String>();
        // An id that appears twice in appSubscriptions and is not yet stored is added twice, and
        // each copy gets its own row.
        for (String appSubscription: appSubscriptions) {
            if (!currentSubscriptionsList.contains(appSubscription)) {
                toSubscribeTo.add(appSubscription);
            }
        }
        final ArrayList<String> toUnsubcribeFrom = new ArrayList<String>();
        for (String alreadySubscribed : currentSubscriptionsList) {
            if (!appSubscriptions.contains(alreadySubscribed)) {
                toUnsubcribeFrom.add(alreadySubscribed);
            }
        }
        // Each insert and delete runs as its own statement with no surrounding transaction, so a
        // failure partway leaves earlier changes in place.
        for (String subscribeToId : toSubscribeTo) {
            subscribeForNotifications(galleryId, subscribeToId);
        }
        for (String unsubscribeFromId : toUnsubcribeFrom) {
            unsubscribeForNotifications(galleryId, unsubscribeFromId);
        }
        return new SubscriptionDelta(toSubscribeTo, toUnsubcribeFrom);
    }

    public String[] getAllNotificationSubscriptions() {
        ArrayList<String> subscriptions = new ArrayList<>();
        AppSheetDatabaseOpenHelper db = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase readable = db.getWritableDatabase();
        // The always-true where clause selects rows from every gallery, so the same app id can
        // appear more than once before Util.unique is applied.
        Cursor curs = readable.rawQuery("select (subscribedAppId) from AppsSubscribedForNotifications where 1=1", new String[] {});
        while (curs.moveToNext()) {
            String subscribedAppId = curs.getString(0);
            subscriptions.add(subscribedAppId);
        }
        curs.close();
        readable.close();
        db.close();
        String[] outVal = new String[subscriptions.size()];
        subscriptions.toArray(outVal);
        return Util.unique(outVal);
    }

    @Override
    public void doListSubscriptions(PrintStream writer) {
        for (String subscription : getAllNotificationSubscriptions()) {
            writer.println(subscription);
        }
    }

    /**
     * Returns ids in cursor order, keeping duplicates; a gallery with no rows gives an empty
     * array.
     */
    public String[] getNotificationSubscriptions(String galleryId) {
        ArrayList<String> subscriptions = new ArrayList<>();
        AppSheetDatabaseOpenHelper db = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase readable = db.getWritableDatabase();
        Cursor curs = readable.rawQuery("select (subscribedAppId) from AppsSubscribedForNotifications where galleryId = ?", new String[] {galleryId});
        while (curs.moveToNext()) {
            String subscribedAppId = curs.getString(0);
            subscriptions.add(subscribedAppId);
        }
        curs.close();
        readable.close();
        db.close();
        String[] outVal = new String[subscriptions.size()];
        subscriptions.toArray(outVal);
        return outVal;
    }

    /**
     * Adds a row without checking for an existing one, so calling this twice stores the id twice
     * under the default gallery.
     */
    public void subscribeForNotifications(String subscribedAppGuid) {
        this.subscribeForNotifications(DEFAULT_APP_GALLERY_NAME, subscribedAppGuid);
    }

    private void subscribeForNotifications(String galleryId, String subscribedAppId) {
        AppSheetDatabaseOpenHelper db = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase writable = db.getWritableDatabase();
        SQLiteStatement stmt = writable.compileStatement("insert into AppsSubscribedForNotifications (galleryId, subscribedAppId) values (?, ?)");
        stmt.bindAllArgsAsStrings(new String[]{galleryId, subscribedAppId});
        stmt.execute();
        stmt.close();
        writable.close();
        db.close();
    }


    private void unsubscribeForNotifications(String galleryId, String unsubscribeFromAppId) {
        AppSheetDatabaseOpenHelper db = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase writable = db.getWritableDatabase();
        // Removes every row that matches the gallery and app id, including repeated ones.
        SQLiteStatement stmt = writable.compileStatement("delete from AppsSubscribedForNotifications where galleryId = ? and subscribedAppId = ?");
        stmt.bindAllArgsAsStrings(new String[]{galleryId, unsubscribeFromAppId});
        stmt.execute();
        stmt.close();
        writable.close();
        db.close();
    }

    /**
     * Carries the two lists computed by updateSubscriptionsInDatabase; toString renders both
     * through Util.stringifyCollection.
     */
    public class SubscriptionDelta {
        private Collection<String> toSubscribeTo;
        private Collection<String> toUnsubscribeFrom;

        public SubscriptionDelta(Collection<String> toSubscribeTo, Collection<String> toUnsubscribeFrom) {
            this.toSubscribeTo = toSubscribeTo;
            this.toUnsubscribeFrom = toUnsubscribeFrom;
        }

        public Collection<String> getToSubscribeTo() { return toSubscribeTo; }
        public Collection<String> getToUnsubscribeFrom() { return toUnsubscribeFrom; }

        @Override
        public String toString() {
            return "SUBSCRIPTION DELTA: \n" +
                    "to subscribe: " + Util.stringifyCollection(toSubscribeTo) + "\n" +
                    "to unsubscribe: " + Util.stringifyCollection(toUnsubscribeFrom);
        }
    }
}
