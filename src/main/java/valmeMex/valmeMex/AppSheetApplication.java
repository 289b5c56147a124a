/*
 * Sets up process-wide services when the application starts. It keeps the application context in a
 * static field for code that has no context of its own. It then initialises Logger and writes a
 * startup marker, installs TopLevelExceptionHandler around the previous default handler, calls
 * CrashlyticsHelper.enable and empties the temp directory. Only in debuggable builds does it also
 * start Stetho with five dumpapp plugins.
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.facebook.stetho.Stetho;

import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.LogDumpAppPlugin;
import valmeMex.valmeMex.debug.NotificationDumpAppPlugin;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.TopLevelExceptionHandler;
import valmeMex.valmeMex.storage.StorageUtils;

public class AppSheetApplication extends Application {
    /**
     * Set only in onCreate, so getContext returns null until the application has been created.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // A failure in Logger.init is printed and startup carries on, so the logging calls that
        // follow still run.
        try {
            Logger.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.logStartupDelimiter();

        // The current default handler is handed to the new one, so it is kept instead of replaced
        // outright.
        Thread.setDefaultUncaughtExceptionHandler(new TopLevelExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        CrashlyticsHelper.enable();
        StorageUtils.emptyTempDirectory(this);

        // FLAG_DEBUGGABLE comes from the manifest, so Stetho starts only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Stetho.initialize(Stetho.newInitializerBuilder(this)
                    .enableDumpapp(() -> new Stetho.DefaultDumperPluginsBuilder(this)
                            .provide(JavascriptInterfaceDumpAppPlugin.getInstance())
                            .provide(PageDumpAppPlugin.getInstance())
                            .provide(new LogDumpAppPlugin())
                            .provide(OfflineCacheDumpAppPlugin.getInstance())
                            .provide(NotificationDumpAppPlugin.getInstance())
                            .finish())
                    .build());
        }
    }
}
