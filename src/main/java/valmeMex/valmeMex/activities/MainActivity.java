/*
 * Hosts the single WebView that runs the web app, and bridges that page to native features through
 * a JavaScript interface registered under the name JeeneeAndroid. The page calls bridge methods,
 * and each one either acts at once or stores a request. A request is kept as currentMediaObject or
 * as a location or speech callback template, and the matching Activity or permission result later
 * answers the page by filling that template and running it through executeJavascript. The app to
 * show is chosen at startup and on each new intent, in this order: the intent itself, the install
 * referrer on first launch, then a fallback guid. The chosen app is loaded through
 * getStartUrlForApp on the host from getAppSheetHost. JavaScript sent before the page reports it
 * is loaded is retried on the UI thread until onJavaScriptLoaded sets isJavaScriptLoaded.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.FileStorage.FireBaseStorageHelper;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.constants.Constants;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.LocationModel;
import valmeMex.valmeMex.data.MediaObject;
import valmeMex.valmeMex.data.RollOuts;
import valmeMex.valmeMex.debug.NotificationDumpAppPlugin;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.DynanmicShortcutsManager;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.ExternalBrowserLoginHelper;
import valmeMex.valmeMex.helpers.ExternalContentHelper;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.JsCallbackBuilder;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.NFCManager;
import valmeMex.valmeMex.helpers.NetworkStateChangeManager;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.helpers.SpeechRecognitionManager;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.notifications.FirebaseTopicGenerator;
import valmeMex.valmeMex.notifications.FirebaseTopicSubscriber;
import valmeMex.valmeMex.storage.DataNotificationsManager;
import valmeMex.valmeMex.storage.FileStorage;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.StorageUtils;
import valmeMex.valmeMex.storage.VideoStorage;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.MainWebViewClient;


/**
 * Activity whose state is mostly the current app guid and the pending native request of the page;
 * every answer to the page goes back as a JavaScript string built from a callback template.
 */
public class MainActivity extends WebViewActivity {
    /**
     * Intent extra holding a URL to load directly; handleIntent loads it only when isTrustedUrl
     * accepts it, and asks for history to be cleared after that load.
     */
    public static final String EXTRA_OPEN_URL_KEY = "url";


    public static final String EXTRA_APP_ID_EXTRA = "appid";
    /**
     * Request codes for startActivityForResult. Most are bound to handlers in
     * initializeActivityResultHandlers; LOCATION_SETTINGS_CODE is bound only when
     * askForLocationSettingsChange runs, and NFC_SCAN_CODE is handed to NFCManager.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 0;
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 1;
    private static final int SCAN_REQUEST_CODE = 2;

    private static final int LOCATION_SETTINGS_CODE = 3;

    private static final int NFC_SCAN_CODE = 4;
    private static final int CHOOSE_FILE_CODE = 5;
    private static final int TAKE_VIDEO_REQUEST_CODE = 6;
    private static final int CHOOSE_VIDEO_REQUEST_CODE = 7;
    /**
     * Request codes given to explicitlyRequestPermission, one per feature, so each grant result
     * reaches the callback of the request that asked for it.
     */
    private static final int PERMISSION_REQUEST_FOR_CAMERA = 100;
    private static final int PERMISSION_REQUEST_FOR_LOCATION = 200;
    private static final int PERMISSION_REQUEST_SPEECH_RECOGNITION = 300;

    private static final int PERMISSION_REQUEST_FOR_GALLERY = 400;

    /**
     * Bundle key under which currentMediaObject is saved, so a camera or picker result that
     * arrives after the activity was recreated still finds the request and its media token.
     */
    private static final String CURRENT_MEDIA_OBJECT_SAVE_INSTANCE_KEY = "current_media_object_save_instance_key";
    private static final String MEDIA_CALLBACK_SAVE_INSTANCE_KEY = "media_callback_save_instance_key";
    private static final String MEDIA_TOKEN_SAVE_INSTANCE_KEY = "media_token_save_instance_key";
    private static final String PHOTO_WIDTH_SAVE_INSTANCE_KEY = "photo_width_save_instance_key";

    /**
     * Intent extra naming an app to open; handleIntent checks it before EXTRA_APP_ID_EXTRA and
     * reads its shortcut flag as a boolean value.
     */
    private static final String TEMPLATE_ID_EXTRA_KEY = "template";
    private static final String CREATE_SHORTCUT_EXTRA_KEY = "createShortcut";
    public static final String EXTRA_IS_NOTIFICATION = "isNotification";
    /**
     * Prefix marking an external link as an Android intent URI, which resolveAndStartExternalUrl
     * parses with getBrowsingIntent instead of opening it as a web link.
     */
    private static final String URL_INTENT_INDICATOR = "intent:";
    /**
     * Extra carried only by the intent that startNFCScan gives NFCManager; its presence separates
     * a scan the page asked for from a tag the system delivered on its own.
     */
    private static final String NFC_CALLBACK_EXTRA_KEY = "NFC callback";
    public static final String CREATE_SHORTCUT_QUERY_PARAMETER_NAME = "createShortcut";
    public static final String APP_ID_QUERY_PARAMETER_NAME = "appId";
    public static final String EXTRA_STAGING_ENVIRONMENT_KEY = "staging_environment";
    private static final String DEFAULT_APP_TEMPLATE = "default";
    private static final String DEFAULT_APP_LONG_NAME = "";
    private static final String DEFAULT_APP_VERSION = "";
    /**
     * Static so the static getAppSheetHost can read it; set in onCreate from the launch intent,
     * and it switches the host used by isTrustedUrl, getCookie, setAuthCookie and every start URL.
     */
    private static boolean isStaging = false;
    private AlertDialog mNFCDialog;

    /**
     * Filled asynchronously by getRollOuts, one flag per RollOutName, each time a new app guid is
     * set up; it is static and shared with other code.
     */
    public static RollOuts mRollOuts;
    private WebView webView;

    private NetworkStateChangeManager networkStateChangeManager;
    private OfflineCache offlineCache;
    private NotificationSubscriptionPersistenceLayer subscriptionStore;

    /**
     * The pending photo, video or file request from the page. Each new request replaces it, the
     * launch and result handlers write its mediaToken, and returnPhoto clears it.
     */
    private MediaObject currentMediaObject;
    /**
     * currentAppGuid follows every startApp call and the page's setCurrentAppGuid; setUpAppGuid
     * changes only in setCurrentAppGuid, so that per-app setup runs once per change of guid.
     */
    private String currentAppGuid;
    private String setUpAppGuid;
    private String currentAppLongName;
    /**
     * Template name from the last cacheFiles call, passed to the PDF viewer as the app long name.
     */
    private String currentCacheContextLongName;

    private View loadingView;

    /**
     * JavaScript templates from the page; "{0}" (and for speech "{1}") are replaced by the result
     * before the text is run.
     */
    private String currentJavascriptLocationCallback;
    private String currentJavascriptSpeechCallback;
    /**
     * Null means no custom interval or priority, and startLocationUpdatesAfterPermission then asks
     * for high-accuracy updates.
     */
    private LocationConfigurationParams currentLocationConfigurationParams;
    private boolean currentAppHasAutomaticUpdates;

    private PhotoStorage photoStorage;

    /**
     * Parsed from setNativeLocalizationStrings and keyed by the default resource text; null makes
     * getLocalizeStringOrDefault return the resource string unchanged.
     */
    private JSONObject localizationStrings = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and webView found before super.onCreate runs, so getWebView already
        // returns the view while the base class runs its own onCreate.
        setContentView(R.layout.activity_main);
        setAllowCustomViews(true);
        webView = findViewById(R.id.appsheet_webview);
        super.onCreate(savedInstanceState);


        // The default topic subscription, offline cache and notification store are set up before
        // any app is started, because startApp, handleIntent and the WebView client use them.
        FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this);
        offlineCache = OfflineCache.getInstance(this);
        subscriptionStore = new NotificationSubscriptionPersistenceLayer(this);
        NotificationDumpAppPlugin.getInstance().setListener(subscriptionStore);

        networkStateChangeManager = new NetworkStateChangeManager(this);
        networkStateChangeManager.start();

        photoStorage = PhotoStorage.getInstance(getApplicationContext());

        loadingView = findViewById(R.id.loading_view);
        // currentAppGuid is assigned twice; the later value is the fallback app that startApp
        // opens when neither the intent nor the install referrer picks one.
        currentAppGuid = DEFAULT_APP_TEMPLATE;
        currentAppLongName = DEFAULT_APP_LONG_NAME;

        mRollOuts = new RollOuts();

        currentAppGuid = "YOUR_APP_GUID";

        Intent intent = getIntent();
        // Must be read before setupWebView and before any start URL is built, since
        // getAppSheetHost reads isStaging each time it is called.
        isStaging = intent != null && intent.getBooleanExtra(EXTRA_STAGING_ENVIRONMENT_KEY, false);
        setupWebView();

        // Loaded once here and run by onBackPressed on every back press.
        backButtonJavascript = AssetHelper.getAsset(this, "back.js");

        // The offline cache reports caching progress and completion to this activity; onDestroy
        // clears both listeners.
        offlineCache.setCacheCompletedListener(this::sendCachingComplete);
        offlineCache.setCacheProgressListener(this::sendCachingProgress);

        // Startup order: an intent that opens something wins; otherwise a first-launch referrer
        // (which may start the app later, from its callback); otherwise the fallback guid.
        if (!handleIntent(intent)) {
            if (!launchReferrerApp()) {
                startApp(currentAppGuid);
            }
        }

        setStatusBarColor(Color.BLACK);
        warnDebugIfUsingBuddyBuildClient();

    }


    @Override
    protected void onPause() {
        super.onPause();

        // A pending NFC scan is stopped and its dialog closed when the activity leaves the
        // foreground, so a resumed page does not keep a dialog for a scan that is no longer
        // running.
        if (NFCManager.getInstance().isNdefScanInProgress()) {
            NFCManager.getInstance().stopNdefScan(this);

            dismissNFCDialog();
        }

        // If recognition is listening, the page first gets an empty, non-partial result, so it is
        // not left waiting for an answer; the recognizer is then destroyed.
        if (SpeechRecognitionManager.isSpeechRecognitionAlive()) {
            if (SpeechRecognitionManager.isSpeechRecognitionActive()) {
                executeJavascriptSpeechCallback("", false);
            }
            SpeechRecognitionManager.getInstance().destroySpeechRecognition();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the media request is saved; location and speech callbacks and the app guid are not
        // part of the saved state.
        if (currentMediaObject != null) {
            outState.putParcelable(CURRENT_MEDIA_OBJECT_SAVE_INSTANCE_KEY, currentMediaObject);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The key is checked first, so a bundle saved while no media request was pending leaves
        // currentMediaObject as it is.
        if (savedInstanceState.containsKey(CURRENT_MEDIA_OBJECT_SAVE_INSTANCE_KEY)) {
            currentMediaObject = savedInstanceState.getParcelable(CURRENT_MEDIA_OBJECT_SAVE_INSTANCE_KEY);
        }
    }

    @Override
    protected void initializeActivityResultHandlers() {
        // Binds each media and scan request code to its result handler; the location settings code
        // is bound later, when a resolution is needed.
        addOnActivityResultHandler(TAKE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakePhotoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChoosePhotoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(SCAN_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleScanResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_FILE_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChooseFileResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(TAKE_VIDEO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakeVideoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_VIDEO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChooseVideoResult(resultCode, data);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The result of handleIntent is ignored here, and setIntent is not called, so getIntent
        // keeps returning the intent that created the activity.
        handleIntent(intent);
    }

    /**
     * Turns a notification tap into an app start. Without an appGuid extra it returns false so
     * handleIntent goes on with its other checks; a name of DEEP_LINK also passes the hashState
     * extra, OPEN_APP starts the app at its default page, and any other name returns false.
     */
    private boolean handleNotification(Intent intent) {
        String appGuid;
        Logger.logDebug("starting from notification...");
        appGuid = intent.getStringExtra("appGuid");

        if (appGuid == null) {
            Logger.logDebugException("Received a notification with a null app guid, not following deep link",
                                     new Throwable("Received a notification with null guid "));
            return false;
        }

        String pushName = intent.getStringExtra("name");
        switch (pushName) {
            case "DEEP_LINK":
                String hashState = intent.getStringExtra("hashState");
                Logger.logDebug("handling deep link: " + appGuid + " " + hashState);
                startApp(appGuid, hashState);
                return true;
            case "OPEN_APP":
                Logger.logDebug("opening application from notification: " + appGuid);
                startApp(appGuid);
                return true;
        }
        return false;
    }

    private boolean handleIntent(Intent intent) {

        // False lets onCreate fall through to the referrer and fallback app.
        if (intent == null) {
            return false;
        }

        // Every extra is logged before handling, which helps trace which branch an intent took.
        if (intent.getExtras() != null) {
            Logger.logDebug("main activity handling intent. the extras are: ");
            Bundle bundle = intent.getExtras();
            for (String key : bundle.keySet()) {
                Logger.logDebug(key + " : " + (bundle.get(key)));
            }
        }

        // A notification intent that handleNotification does not handle is still checked by the
        // NFC, URL and app-id branches below.
        if (intent.hasExtra(EXTRA_IS_NOTIFICATION)) {
            boolean handledNotification = handleNotification(intent);
            if (handledNotification) {
                return true;
            }
        }

        String action = intent.getAction();
        // Both NDEF and plain tag discoveries go to handleNFCScanResult, and its return value is
        // returned here as is.
        if (action != null && (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
                action.equals(NfcAdapter.ACTION_TAG_DISCOVERED))) {
            return handleNFCScanResult(intent);
        }

        if (intent.hasExtra(EXTRA_OPEN_URL_KEY)) {
            String url = intent.getStringExtra(EXTRA_OPEN_URL_KEY);
            if (!isTrustedUrl(url)) {
                Logger.logDebugException("", new Throwable("Tried to load an untrusted url to main webView via intent. url: " + url));
                return false;
            }
            // The flag is read once, through getAndResetShouldClearHistoryAfterLoad, so only the
            // load started here asks for history to be cleared.
            clearHistoryAfterLoad = true;
            webView.loadUrl(url);
            return true;
        }
        String appId = null;
        boolean createShortcut = false;
        // The template extra wins over the app id extra. With the app id extra, the mere presence
        // of createShortcut asks for a shortcut, whatever its value.
        if (intent.hasExtra(TEMPLATE_ID_EXTRA_KEY)) {
            appId = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            createShortcut = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
        } else if (intent.hasExtra(EXTRA_APP_ID_EXTRA)) {
            appId = intent.getStringExtra(EXTRA_APP_ID_EXTRA);
            createShortcut = intent.hasExtra(CREATE_SHORTCUT_EXTRA_KEY);
        } else if (intent.getData() != null) {
            Uri data = intent.getData();
            // A "login" URI with a returnticket query loads that URL only when it starts with the
            // trusted host; a "login" URI without one falls through to the appId query check.
            if ("login".equals(data.getHost())) {
                String returnTicketUrl = data.getQueryParameter("returnticket");
                if (returnTicketUrl != null) {
                    if (!isTrustedUrl(returnTicketUrl)) {
                        Logger.logDebugException("", new Throwable("Tried to load an untrusted url to main webView via return ticket. url: " + returnTicketUrl));
                        return false;
                    }
                    webView.loadUrl(returnTicketUrl);
                    return true;
                }
            } else if ("app".equals(data.getHost()) || isAppsheetUri(data)) {
                navigateToDeepLinkUri(data);
                return true;
            }

            // The whole URI string is searched for "appId", so a match outside the query can still
            // leave getQueryParameter returning null; the template extra is then tried.
            if (data.toString().contains(APP_ID_QUERY_PARAMETER_NAME)) {
                appId = data.getQueryParameter(APP_ID_QUERY_PARAMETER_NAME);
                createShortcut = data.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, false);
                // The default of true means the shortcut start event is logged only when
                // createShortcut is present and reads as false; for example "createShortcut=false"
                // or "=0" logs it, while an absent or "true" value does not.
                if (!data.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, true)) {
                    EventLogManager.getInstance().logShortcutAppStartEvent();
                }
            }

            if (appId == null) {
                appId = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            }
        }

        // A null or empty appId opens nothing and returns false. A shortcut can be created even
        // for the app already shown, but that app is not reloaded.
        if (!Util.isNullOrEmpty(appId)) {
            if (createShortcut) {
                HomescreenShortcutManager.createHomescreenShortcutWithToast(this, appId);
            }
            if (currentAppGuid == null || !currentAppGuid.equals(appId)) {
                startApp(appId);
                return true;
            }
        }
        return false;
    }

    private static boolean isTrustedUrl(String url) {
        String appsheetHost = getAppSheetHost();
        if (!appsheetHost.endsWith("/")) {
            appsheetHost += '/';
        }
        return url.startsWith(appsheetHost);
    }



    /**
     * Returns true when it has taken over starting the app, either at once from a stored referrer
     * guid or later from the install referrer callback; returns false when this is not the first
     * launch or the referrer client throws SecurityException.
     */
    private boolean launchReferrerApp() {
        if (SharedPrefUtils.getInstance().isFirstLaunch()) {
            if (SharedPrefUtils.getInstance().hasReferrerGuid()) {
                startApp(SharedPrefUtils.getInstance().getReferrerGuid());
                return true;
            }

            try {
                final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        try {
                            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                                // First launch is marked done only on an OK response, so any other
                                // response code leaves the referrer to be checked again on the
                                // next launch.
                                SharedPrefUtils.getInstance().setFirstLaunch();
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                String referrerUrl = response.getInstallReferrer();
                                String guid = null;

                                // Takes the value of the first utm_source pair; for
                                // "utm_source=abc&utm_medium=x" it splits on "&", finds
                                // "utm_source=abc" and takes "abc", which must still pass
                                // Util.isGuid.
                                String[] keyValues = referrerUrl.split("&");
                                for (String keyValue : keyValues) {
                                    if (keyValue.startsWith("utm_source") && keyValue.contains("=")) {
                                        guid = keyValue.split("=")[1];
                                        break;
                                    }
                                }
                                if (guid != null && Util.isGuid(guid)) {
                                    Logger.logDebug("InstallReferrer: got guid: " + guid);
                                    // A valid referrer guid is stored, so a later call that still
                                    // sees isFirstLaunch starts it directly without reconnecting;
                                    // it also gets a home screen shortcut.
                                    SharedPrefUtils.getInstance().setReferrerGuid(guid);
                                    HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, guid);
                                    startApp(guid);
                                    return;
                                }
                            } else {
                                Logger.logDebug("InstallReferrer: Failed to start connection. responseCode: " + responseCode);
                            }
                            // Reached after a non-OK response or when no valid guid was found, so
                            // the fallback app still opens from this asynchronous callback.
                            startApp(currentAppGuid);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            CrashlyticsHelper.logException(e);
                        } finally {
                            // The connection is only left open when the referrer feature is not supported
                            if (responseCode != InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                                referrerClient.endConnection();
                            }
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                    }
                });
                // True even though the app starts later in the callback, which keeps onCreate from
                // also starting the fallback app.
                return true;
            } catch (SecurityException e) {
                Logger.logDebugException("Security exception thrown from installReferrerClient. Loading default app instead of referred app", e);
                return false;
            }
        }
        return false;
    }

    private void navigateToDeepLinkUri(Uri uri) {
        // The app id is the second path segment for start/<id> URIs and the appGuid query
        // parameter otherwise. currentAppGuid is not changed here, unlike startApp.
        String appId = isAppsheetUri(uri) ? uri.getPathSegments().get(1) : uri.getQueryParameter("appGuid");
        String url = uri.toString();

        String hashState = "#";
        if (url.contains("#")) {
            hashState = url.substring(url.indexOf("#"));
        }

        webView.loadUrl(getStartUrlForApp(appId, hashState, false));
    }

    private static boolean isAppsheetUri(Uri uri) {
        // Requires at least two path segments with "start" first, so get(1) in
        // navigateToDeepLinkUri always has a segment to read.
        return "www.appsheet.com".equals(uri.getHost()) && uri.getPathSegments().size() >= 2 && "start".equals(uri.getPathSegments().get(0));
    }

    private String cachedAppVersion = null;

    /**
     * The version name is looked up once and cached; after a failure the empty string is cached,
     * so the lookup is not tried again.
     */
    private String getAppVersion() {
        if (cachedAppVersion != null) {
            return cachedAppVersion;
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            cachedAppVersion = pInfo.versionName;
        } catch (Exception e) {
            Logger.logDebugException("failed to get version name", e);
            cachedAppVersion = "";
        }
        return cachedAppVersion;
    }

    /**
     * Each call reads isStaging, so URLs built before and after onCreate sets it can point at
     * different hosts.
     */
    public static String getAppSheetHost() {
        if (isStaging) {
            return "https://gcp-staging.appsheet.com";
        }
        return "https://www.appsheet.com";
    }

    /**
     * A hashState that is non-empty and does not start with '#' is dropped with a toast. With
     * appId "abc", hashState "#x" and closeAfterSync false, the result is the host followed by
     * "?appver=<version>&android=true&from=abc&closeAfterSync=false&a=1t&osv=<release>&wlg=…&isCompliant=<flag>&whitelabel=true#x".
     */
    private String getStartUrlForApp(String appId, String hashState, boolean closeAfterSync) {
        if (!Util.isNullOrEmpty(hashState) && hashState.charAt(0) != '#') {
            Toaster.displayToast("Invalid deep link.");
            hashState = "";
        }
        String startPagePath = "?appver=" + getAppVersion() + "&android=true&from="
                + appId + "&closeAfterSync=" + closeAfterSync
                + "&a=1t&osv=" + Build.VERSION.RELEASE
                + "&wlg=appsheet-YOUR_APP_GUID"
                + "&isCompliant=" + Util.isFedrampBuild();
        // hashState goes last so that it becomes the URL fragment and not part of a query value.
        startPagePath += "&whitelabel=true" + hashState;
        return getAppSheetHost() + startPagePath;
    }

    private String getStartUrlForApp(String appId) {
        return getStartUrlForApp(appId, "", false);
    }

    /**
     * Posted to the UI thread because the bridge calls this from the WebView's JavaScript thread,
     * and views may be changed only on the UI thread.
     */
    public void hideLoadingView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showLoadingView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void setupWebView() {
        // Runs the base setup first and then replaces its client, so MainWebViewClient, which gets
        // the offline cache and photo storage, is the one that stays on the view.
        super.setupWebView();
        webView.setWebViewClient(new MainWebViewClient(this, offlineCache, photoStorage));
    }

    /**
     * currentAppGuid is updated before the load, so media results and storage calls made while the
     * new page loads use the new app id.
     */
    private void startApp(String appId) {
        currentAppGuid = appId;
        webView.loadUrl(getStartUrlForApp(appId));
    }

    private void startApp(String appId, String hashState) {
        currentAppGuid = appId;
        webView.loadUrl(getStartUrlForApp(appId, hashState, false));
    }

    private void startApp(String appId, String hashState, boolean closeAfterSync) {
        currentAppGuid = appId;
        webView.loadUrl(getStartUrlForApp(appId, hashState, closeAfterSync));
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return JeeneeAndroidJavascriptInterface.NAME;
    }

    @Override
    protected Object getJavascriptInterface() {
        // A new interface object is made on each call, each with its own location listener.
        return new JeeneeAndroidJavascriptInterface();
    }

    public String getCurrentAppLongName() {
        return this.currentAppLongName;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Listeners held by long-lived managers are detached so they do not call into this
        // destroyed activity.
        offlineCache.clearCacheCompletedListener();
        offlineCache.clearCacheProgressListener();
        networkStateChangeManager.stop();
        EventLogManager.getInstance().setEventLogListener(null);
    }

    private void openPhotoSourcePicker() {
        AlertDialog.Builder builder = getAlertDialogBuilder(this);
        builder.setTitle(getLocalizeStringOrDefault(R.string.select_photo_source_title));

        String photoTakeChoice = this.getLocalizeStringOrDefault(R.string.take_photo_source);
        String photoChooseChoice = this.getLocalizeStringOrDefault(R.string.choose_existing_source);
        String cancel = this.getLocalizeStringOrDefault(R.string.cancel);

        // Items 0 and 1 ask for camera or gallery permissions; item 2 (cancel) falls to the
        // default case and does nothing.
        builder.setItems(
                new String[]{photoTakeChoice, photoChooseChoice, cancel},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selected) {
                        switch (selected) {
                            case 0:
                                requestCameraPermissions(false);
                                break;
                            case 1:
                                requestGalleryPermissions(false);
                                break;
                            default:
                                break;
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * Returns the value of a cookie set for the current host, or null when there are no cookies,
     * no name or no match. For "a=1; .JEENEEATH=xyz" and name ".JEENEEATH", the pair is split on
     * "=" and "xyz" is returned.
     */
    private String getCookie(String cookieName) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(getAppSheetHost());
        if (cookies == null || cookieName == null) {
            return null;
        }
        for (String cookie : cookies.split("; ")) {
            if (!cookie.contains("=")) {
                continue;
            }
            String[] parts = cookie.split("=");
            if (cookieName.equals(parts[0])) {
                return parts[1];
            }
        }
        return null;
    }

    /**
     * Besides building the intent, it stores the new output token on currentMediaObject, which
     * must already exist; handleTakePhotoResult later turns that token back into the file the
     * camera wrote.
     */
    private Intent getTakePhotoIntent(boolean exposeToGallery) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PhotoStorage.UriTokenPair uriTokenPair = photoStorage.createUniqueUri(getApplicationContext(), false, exposeToGallery);
        currentMediaObject.mediaToken = uriTokenPair.getToken();

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriTokenPair.getUri());
        return takePictureIntent;
    }

    private Intent getChoosePhotoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * In seconds, as MediaStore.EXTRA_DURATION_LIMIT expects; the result handlers divide
     * milliseconds by 1000 before comparing with it.
     */
    private static final int VIDEO_MAX_DURATION_LIMIT = 10;

    private Intent getTakeVideoIntent(boolean exposeToGallery) {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_MAX_DURATION_LIMIT);

        // The second argument is true here, where the photo intent passes false, so the storage
        // creates a video URI.
        PhotoStorage.UriTokenPair uriTokenPair = photoStorage.createUniqueUri(getApplicationContext(), true, exposeToGallery);
        currentMediaObject.mediaToken = uriTokenPair.getToken();

        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriTokenPair.getUri());
        return takeVideoIntent;
    }

    private Intent getChooseVideoIntent() {
        Intent chooseVideoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        return chooseVideoIntent;
    }

    /**
     * The scanner activity sends back the callback template it was given in the "callback" extra;
     * the text is escaped with escapeEcmaScript before it goes in, so a result such as a'b is
     * inserted as a\'b.
     */
    private void handleScanResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        String js = data.getStringExtra("callback");
        String result = data.getStringExtra("text");
        js = js.replace("{0}", StringEscapeUtils.escapeEcmaScript(result));
        executeJavascript(js);
    }

    /**
     * Two kinds of intent arrive here. Without the callback extra it is a tag opened by the
     * system: a URI in the app's scheme is opened as a deep link, and any other URI must pass
     * isTrustedUrl. With the callback extra it answers a scan started by startNFCScan.
     */
    private boolean handleNFCScanResult(Intent intent) {
        if (!intent.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            Uri maybeUri = intent.getData();
            if (maybeUri != null) {
                String urlString = maybeUri.toString();
                if (urlString.startsWith(getString(R.string.url_scheme))) {
                    navigateToDeepLinkUri(intent.getData());
                } else {
                    if (!isTrustedUrl(urlString)) {
                        Logger.logDebugException("Untrusted url", new Throwable("NFC contained untrusted uri: " + urlString));
                        return false;
                    }
                    webView.loadUrl(urlString);
                }
                return true;
            }
            return false;
        }
        // The scan is stopped and the dialog closed before the records are read, so an unreadable
        // tag also ends the pending scan.
        if (NFCManager.getInstance().isNdefScanInProgress()) {
            NFCManager.getInstance().stopNdefScan(this);
        }

        dismissNFCDialog();

        if (!intent.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            Logger.logDebug("NFC scan result intent don't have a callback");
            return false;
        }
        String js = intent.getStringExtra(NFC_CALLBACK_EXTRA_KEY);

        String result = NFCManager.getInstance().getRecordsFromIntent(intent);
        // NFCManager reports problems as the strings "no records" and "error"; these become
        // toasts, and the page callback is not run.
        if ("no records".equals(result)) {
            Toaster.displayToast(getString(R.string.nfc_error_no_records));
            return false;
        }
        if ("error".equals(result)) {
            Toaster.displayToast(getString(R.string.nfc_error_general));
            return false;
        }

        js = js.replace("{0}", result);
        executeJavascript(js);
        return false;
    }

    private void showNFCDialog() {
        AlertDialog.Builder builder = getAlertDialogBuilder(this);

        builder.setTitle(getLocalizeStringOrDefault(R.string.nfc_dialog_title));
        builder.setMessage(getLocalizeStringOrDefault(R.string.nfc_dialog_body));
        // Not cancelable, so the only way out is the Cancel button, which also stops the scan;
        // mNFCDialog is kept so that a scan result or onPause can close it.
        builder.setCancelable(false);
        builder.setNegativeButton(getLocalizeStringOrDefault(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NFCManager.getInstance().stopNdefScan(MainActivity.this);
                        dialog.dismiss();
                    }
                });

        mNFCDialog = builder.create();
        mNFCDialog.show();
    }

    /**
     * The field is cleared only after an actual dismiss, so a dialog already closed by its own
     * button keeps its reference until the next showNFCDialog.
     */
    private void dismissNFCDialog() {
        if (mNFCDialog != null && mNFCDialog.isShowing()) {
            mNFCDialog.dismiss();
            mNFCDialog = null;
        }
    }

    private void handleTakePhotoResult(int resultCode, Intent data) {
        // A cancelled or failed capture also deletes the gallery entry that may already have been
        // created for its output URI.
        if (resultCode != RESULT_OK) {
            Toaster.displayToast("Failed to save image");
            Logger.logDebug("did not successfully take a photo");
            deleteCurrentMedia();
            return;
        }

        Logger.logDebug("Image log: handleTakePhotoResult");
        // The token written by getTakePhotoIntent is needed to find the file; it survives
        // recreation only because currentMediaObject is saved in onSaveInstanceState.
        if (currentMediaObject == null || currentMediaObject.mediaToken == null) {
            Logger.logDebug("media token is missing");
            CrashlyticsHelper.logException(new Exception("Can't find taken photo since token is missing"));
            Toaster.displayToast("Failed to find image");
            return;
        }

        String filePath = photoStorage.getFilePathOrUriForToken(getApplicationContext(), currentMediaObject.mediaToken);

        if (currentMediaObject.exposeToGallery) {
            exposeMediaToGallery(filePath);
        }
        // The last argument is true only for photos not exposed to the gallery. The internal save
        // is started before the upload, which later reads the file through photoStorage by token
        // and app id.
        PhotoStorage.savePhotoToInternalStorage(filePath, currentAppGuid, currentMediaObject.photoWidth, !currentMediaObject.exposeToGallery);

        if (!currentMediaObject.skipRemoteUpload) {
            getPhotoAndPassToStorageAsync(currentMediaObject.mediaToken,
                    currentAppGuid,
                    currentAppHasAutomaticUpdates,
                    currentMediaObject.drzZone);
        }

        // Runs last, so the page receives the token only after the local save and the upload have
        // been started.
        executeJavascriptMediaCallback();
    }

    private void handleTakeVideoResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            Toaster.displayToast("Failed to save video");
            Logger.logDebug("did not successfully take a video");
            deleteCurrentMedia();
            return;
        }

        if (currentMediaObject == null || currentMediaObject.mediaToken == null) {
            Logger.logDebug("media token is missing");
            CrashlyticsHelper.logException(new Exception("Can't find taken video since token is missing"));
            Toaster.displayToast("Failed to take video");
            return;
        }

        String filePath = photoStorage.getFilePathOrUriForToken(getApplicationContext(), currentMediaObject.mediaToken);

        if (currentMediaObject.exposeToGallery) {
            exposeMediaToGallery(filePath);
        }

        VideoStorage.saveVideoToInternalStorage(filePath, currentAppGuid, !currentMediaObject.exposeToGallery);
        Uri videoUri = Uri.parse(filePath);
        // Milliseconds divided by 1000 give whole seconds; a 12500 ms clip gives 12, which is over
        // the 10-second limit, yet a captured video is still saved and only logged as too long.
        long videoDuration = Util.getVideoDuration(videoUri) / 1000;
        boolean videoTooLong = videoDuration > VIDEO_MAX_DURATION_LIMIT;
        long videoSizeBytes = Util.fileSizeFromUri(videoUri);
        EventLogManager.getInstance().logVideoTakenEvent(false, videoDuration, videoSizeBytes, videoTooLong);
        if (!currentMediaObject.skipRemoteUpload) {
            getPhotoAndPassToStorageAsync(currentMediaObject.mediaToken,
                    currentAppGuid,
                    currentAppHasAutomaticUpdates,
                    currentMediaObject.drzZone);
        }

        executeJavascriptMediaCallback();
    }

    /**
     * Only on Android 10 (API 29) and later, and only for media exposed to the gallery, is a
     * capture entry removed from shared storage; older versions and private files are left alone.
     */
    private void deleteCurrentMedia() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (currentMediaObject != null && currentMediaObject.mediaToken != null) {
                if (currentMediaObject.exposeToGallery) {
                    String filePath = photoStorage.getFilePathOrUriForToken(getApplicationContext(), currentMediaObject.mediaToken);

                    photoStorage.deleteExternalImage(this, filePath);
                }
            }
        }
    }


    /**
     * Below Android 10 a media scanner broadcast makes the file visible in the gallery; on newer
     * versions nothing is sent here.
     */
    private void exposeMediaToGallery(String filePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse(filePath);
            mediaScanIntent.setData(contentUri);
            sendOrderedBroadcast(mediaScanIntent, null);
        }
    }

    private void handleChoosePhotoResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            Logger.logDebug("did not successfully choose a photo");
            return;
        }
        Logger.logDebug("Image log: handleChoosePhotoResult");
        // A picked photo gets a fresh random token mapped to its file path, so later calls find it
        // exactly like a captured photo; currentMediaObject must hold the request from
        // getPhotoFromUser.
        String fileName = PhotoStorage.getFilePath(data);

        PhotoStorage.savePhotoToInternalStorage(fileName, currentAppGuid, currentMediaObject.photoWidth, false);

        String photoToken = UUID.randomUUID().toString();
        photoStorage.setFilePathForToken(getApplicationContext(), photoToken, fileName);
        currentMediaObject.mediaToken = photoToken;

        if (!currentMediaObject.skipRemoteUpload) {
            getPhotoAndPassToStorageAsync(photoToken,
                    currentAppGuid,
                    currentAppHasAutomaticUpdates,
                    currentMediaObject.drzZone);
        }

        executeJavascriptMediaCallback();
    }

    private void handleChooseVideoResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            Logger.logDebug("did not successfully choose a video");
            return;
        }

        String fileName = PhotoStorage.getFilePath(data);

        Uri videoUri = data.getData();
        // A 15000 ms pick gives 15 seconds, which is over the 10-second limit, so the user sees an
        // error dialog, nothing is saved and the page callback is not run.
        long videoDuration = Util.getVideoDuration(videoUri) / 1000;
        boolean videoTooLong = videoDuration > VIDEO_MAX_DURATION_LIMIT;
        File videoFile = new File(PhotoStorage.getFilePath(data));
        long videoSizeBytes = videoFile.length();
        EventLogManager.getInstance().logVideoTakenEvent(true, videoDuration, videoSizeBytes, videoTooLong);

        if (videoTooLong) {
            String errorMessage = getString(R.string.video_too_long_dialog_subtitle, VIDEO_MAX_DURATION_LIMIT);
            displayErrorDialog(getString(R.string.video_too_long_dialog_title), errorMessage, getString(R.string.dismiss));
            return;
        }

        // The too-long check runs first, so only videos within the limit are copied, get a token
        // and reach the page.
        VideoStorage.saveVideoToInternalStorage(fileName, currentAppGuid, false);

        String videoToken = UUID.randomUUID().toString();
        photoStorage.setFilePathForToken(getApplicationContext(), videoToken, fileName);
        currentMediaObject.mediaToken = videoToken;

        if (!currentMediaObject.skipRemoteUpload) {
            getPhotoAndPassToStorageAsync(videoToken,
                    currentAppGuid,
                    currentAppHasAutomaticUpdates,
                    currentMediaObject.drzZone);
        }

        executeJavascriptMediaCallback();
    }

    /**
     * Does nothing in a build where Util.isFedrampBuild is true. Otherwise it runs on the
     * ThreadPoolManager, where it reads the stored photo or video through photoStorage by token
     * and app id and hands it to FireBaseStorageHelper.
     */
    private void getPhotoAndPassToStorageAsync(final String mediaToken, final String appId, final boolean hasAutomaticUpdates, String drzZone) {
        if (Util.isFedrampBuild()) {
            return;
        }

        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                File photoFile = photoStorage.getPhotoFile(MainActivity.this, mediaToken, appId);
                FireBaseStorageHelper.getInstance().processFile(photoFile, mediaToken, appId, hasAutomaticUpdates, drzZone);
            }
        });
    }

    private void handleChooseFileResult(int resultCode, Intent data) {
        // A missing result Intent or URI is treated as a failure and shows a toast, unlike the
        // photo pick, which only logs.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            Logger.logDebug("did not successfully choose a file");
            Toaster.displayToast("Error while choosing file");
            return;
        }

        Uri uri = data.getData();
        File file = FileStorage.saveFileToInternalStorage(uri, currentAppGuid);
        currentMediaObject.mediaToken = UUID.randomUUID().toString();
        // The token is mapped in FileStorage rather than photoStorage, so getBase64Photo finds
        // chosen files through getUriForToken before it looks for a photo.
        FileStorage.getInstance().setUriForToken(this, currentMediaObject.mediaToken, uri);

        String fileName = file.getName();
        // Unlike the media results, a chosen file is uploaded whatever skipRemoteUpload says.
        passFileToStorageAsync(file,
                currentMediaObject.mediaToken,
                currentAppGuid,
                currentAppHasAutomaticUpdates,
                currentMediaObject.drzZone
        );
        executeJavascriptFileCallback(currentMediaObject.mediaToken, fileName);
    }

    private void passFileToStorageAsync(final File file, final String mediaToken, final String appId, final boolean hasAutomaticUpdates, String drzZone) {
        if (Util.isFedrampBuild()) {
            return;
        }

        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks the pool thread on FileStorage.waitForSavingToFinish before the file is
                // handed to processFile.
                FileStorage.waitForSavingToFinish();
                FireBaseStorageHelper.getInstance().processFile(file, mediaToken, appId, hasAutomaticUpdates, drzZone);
            }
        });
    }

    /**
     * The single "{0}" in the page's callback becomes the media token, which is inserted without
     * escaping.
     */
    private void executeJavascriptMediaCallback() {
        if (currentMediaObject == null || currentMediaObject.JSCallback == null) {
            Logger.logDebug("no javascript callback for current photo");
            return;
        }

        String js = this.currentMediaObject.JSCallback;
        js = js.replace("{0}", this.currentMediaObject.mediaToken);
        Logger.logDebug("evaluating following javascript as photo callback: " + js);
        executeJavascript(js);
    }

    private void executeJavascriptLocationCallback(String locationJson) {
        // With no callback left, for example after stopLocationUpdates, a late update stops
        // location updates instead of running script.
        if (currentJavascriptLocationCallback == null) {
            Logger.logDebug("no javascript callback for location");
            LocationManager.getInstance().stopLocationUpdates();
            return;
        }

        String js = currentJavascriptLocationCallback;
        // The JSON is wrapped in single quotes to make a JavaScript string literal; a failure
        // becomes '{"error":"Unknown error"}'.
        js = js.replace("{0}", "'" + locationJson + "'");
        Logger.logDebug("evaluating following javascript as location callback: " + js);
        executeJavascript(js);
    }

    private void executeJavascriptLocationFailureCallback(String errorMessage) {
        JsonObject errorJsonObject = new JsonObject();
        errorJsonObject.addProperty("error", errorMessage);
        executeJavascriptLocationCallback(errorJsonObject.toString());
    }

    private void executeJavascriptFileCallback(String fileToken, String fileName) {
        // The check is on mediaToken, not on JSCallback; "{0}" gets the token and "{1}" the file
        // name escaped with escapeEcmaScript.
        if (currentMediaObject == null || currentMediaObject.mediaToken == null) {
            Logger.logDebug("no javascript callback for current file");
            return;
        }

        String js = this.currentMediaObject.JSCallback;
        js = js.replace("{0}", fileToken);
        js = js.replace("{1}", StringEscapeUtils.escapeEcmaScript(fileName));
        Logger.logDebug("evaluating following javascript as file callback: " + js);
        executeJavascript(js);
    }

    private void executeJavascriptSpeechCallback(String text, boolean isPartial) {
        if (currentJavascriptSpeechCallback == null) {
            Logger.logDebug("No javascript callback for current speech");
            return;
        }

        String js = this.currentJavascriptSpeechCallback;
        js = js.replace("{0}", StringEscapeUtils.escapeEcmaScript(text));
        // "{1}" becomes "true" for a partial result and an empty string for a final one, so a
        // final "hello" fills the template with hello and nothing for the partial flag.
        js = js.replace("{1}", (isPartial) ? "true" : "");
        Logger.logDebug("evaluating following javascript as speech callback: " + js);
        executeJavascript(js);
    }

    /**
     * Set to true only by onJavaScriptLoaded and never reset in this class, so once the page has
     * loaded later pages get their script at once.
     */
    private boolean isJavaScriptLoaded = false;

    // Until the page reports that its JavaScript is loaded, retry every 100ms (up to 150 times)
    @Override
    protected void executeJavascript(final String js, final ValueCallback<String> resultCallback) {
        // The 150 retries at 100 ms give the page about 15 seconds to report that it is loaded.
        executeJavascript(js, resultCallback, 0);
    }

    private void executeJavascript(final String js, final ValueCallback<String> resultCallback, final int retriesCounter) {
        if (isJavaScriptLoaded) {
            super.executeJavascript(js, resultCallback);
        } else if (Looper.myLooper() == null) {
            runOnUiThread(() -> executeJavascript(js, resultCallback, retriesCounter));
        } else if (retriesCounter < 150) {
            Logger.logDebug("executeJavascript: JavaScript is not ready yet. Will try again later");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(js, resultCallback, retriesCounter + 1);
                }
            }, 100);
        } else {
            Logger.logDebugException("Failed to execute JS: " + js, new Throwable("JavaScript not loaded"));
        }

    }

    @Override
    protected void executeJavascript(String js) {
        executeJavascript(js, null);
    }

    /**
     * With skipWaitingForJS the script goes straight to the base class even before
     * onJavaScriptLoaded; the back button and the login script use it.
     */
    private void executeJavascript(final String js, boolean skipWaitingForJS) {
        if (skipWaitingForJS) {
            super.executeJavascript(js, null);
        } else {
            executeJavascript(js);
        }
    }

    /**
     * Runs one inRollout query per RollOutName value; Boolean.parseBoolean gives true only for the
     * text "true", so "null", "false" or a missing result store false.
     */
    public void getRollOuts() {
        for (final RollOuts.RollOutName rollOut : RollOuts.RollOutName.values()) {
            executeJavascript("window.AppModel.inRollout('" + rollOut.name() + "')",
                              new ValueCallback<String>() {
                                  @Override
                                  public void onReceiveValue(String s) {
                                      Logger.logDebug("Got rollout: " + String.valueOf(rollOut) + " val: " + s);
                                      mRollOuts.setRollOut(rollOut, Boolean.parseBoolean(s));
                                  }
                              });
        }
    }

    private String appTheme;

    /**
     * Stores the raw text that script evaluation returns, which is JSON-encoded (a string comes
     * back in quotes); it is later passed to ExternalContentHelper unchanged.
     */
    public void getAppTheme() {
        executeJavascript("window.AppModel.AppTemplate.Presentation.DisplayTheme", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String theme) {
                appTheme = theme;
            }
        });
    }

    /**
     * Looks the text up by its default resource text, not by resource id; with "Cancel" and
     * strings {"Cancel":"Cancelar"} it returns "Cancelar", and a missing key returns "Cancel".
     */
    public String getLocalizeStringOrDefault(int id) {
        String defaultString = getString(id);
        if (localizationStrings != null) {
            return localizationStrings.optString(defaultString, defaultString);
        } else {
            return defaultString;
        }
    }

    /**
     * PDF links open in the in-app viewer with the auth cookie; "intent:" links are turned into a
     * browsable intent; any other link goes to ExternalContentHelper with the stored app theme.
     */
    private void resolveAndStartExternalUrl(String url) {
        if (Util.isPdfUrl(url)) {
            Intent intent = new Intent(this, PdfViewerActivity.class);
            intent.putExtra("pdf_url", url);
            intent.putExtra("appLongName", this.currentCacheContextLongName);
            intent.putExtra("extra_auth_cookie", getCookie(".JEENEEATH"));
            startActivity(intent);
        } else if (url.startsWith(URL_INTENT_INDICATOR)) {
            Intent intent = getBrowsingIntent(url);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException noAppCanHandle) {
                    Toaster.displayToast("No installed app can open " + intent.getPackage());
                }
            } else {
                Toaster.displayToast("An error has occurred");
            }
        } else {
            ExternalContentHelper.openExternalUrl(this, url, this.appTheme);
        }
    }

    private Intent getBrowsingIntent(String url) {

        Intent intent = null;
        try {
            // Parses an "intent:" URI into an Intent, which Util.sanitizeIntent then processes; a
            // parse failure leaves the intent null and returns null.
            intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
            Util.sanitizeIntent(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (intent == null) {
            Logger.logDebug("failed to parse url: " + url);
            return null;
        }

        // The browsable category is added and the explicit component cleared on both the intent
        // and its selector, so the intent resolves only to activities that accept browsable
        // intents, and not to a component named in the URL.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        Intent selector = intent.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }

        // Tags the intent with this package's id through Browser.EXTRA_APPLICATION_ID.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

        return intent;
    }

    private void startIntentUri(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private String backButtonJavascript;
    private boolean clearHistoryAfterLoad;

    /**
     * super is not called, so back never finishes the activity here; the page's back.js runs at
     * once, even before the page reports it is loaded.
     */
    @Override
    public void onBackPressed() {
        executeJavascript(backButtonJavascript, true);
    }

    /**
     * Uses the WebView history when asked and when there is history; otherwise it shows a close
     * dialog whose OK moves the task to the back instead of finishing the activity.
     */
    private void goBack(final boolean useWebNavigation) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (useWebNavigation && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    displayErrorDialog(getString(R.string.close_dialog_title),
                            getString(R.string.close_dialog_subtitle), getString(R.string.close_dialog_ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveTaskToBack(true);
                                }
                            }, null);
                }
            }
        });
    }

    /**
     * Reads and clears the flag in one step, so it is true for one call after handleIntent loads
     * an intent URL.
     */
    public boolean getAndResetShouldClearHistoryAfterLoad() {
        boolean shouldClearHistory = clearHistoryAfterLoad;
        clearHistoryAfterLoad = false;
        return shouldClearHistory;
    }

    /**
     * A JSON parse failure leaves the previous currentMediaObject in place and shows a toast; a
     * valid request with galleryEnabled offers camera or gallery, otherwise it goes straight to
     * the camera.
     */
    public void getPhotoFromUser(final String jsonArgs) {
        try {
            this.currentMediaObject = new MediaObject(jsonArgs);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logDebugException("takePhoto was called with invalid arguments: " + jsonArgs, e);
            Toaster.displayToast("An error has occurred. Couldn't take a picture");
            return;
        }

        if (currentMediaObject.galleryEnabled) {
            openPhotoSourcePicker();
        } else {
            requestCameraPermissions(false);
        }
    }

    private void requestCameraPermissions(boolean isVideo) {
        List<String> permissionsToRequest = new ArrayList<>();
        // Storage permissions are requested only below Android 10, since on newer versions only
        // the camera permission is asked for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        permissionsToRequest.add(Manifest.permission.CAMERA);
        explicitlyRequestPermission(permissionsToRequest, PERMISSION_REQUEST_FOR_CAMERA, (int[] res, Status overallResult) -> {
            if (overallResult.isSuccess()) {
                // photoStorage is told that storage access is granted before the capture intent
                // asks it for a new output URI.
                photoStorage.onStoragePermissionGranted();
                if (isVideo) {
                    getVideoFromCamera();
                } else {
                    getPhotoFromCamera();
                }
            } else {
                displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                        Util.getStringWithAppName(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                        getResources().getString(R.string.permission_not_granted_ok_text));
            }
        });
    }

    private void requestGalleryPermissions(boolean isVideo) {
        List<String> permissionsToRequest = new ArrayList<>();
        permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // ACCESS_MEDIA_LOCATION is added on Android 10 and later so that picked images can keep
        // their location metadata.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionsToRequest.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
        }
        explicitlyRequestPermission(permissionsToRequest, PERMISSION_REQUEST_FOR_GALLERY, (int[] grantResults, Status overallResult) -> {
            if (overallResult.isSuccess()) {
                photoStorage.onStoragePermissionGranted();
                if (isVideo) {
                    getVideoFromGallery();
                } else {
                    getPhotoFromGallery();
                }
            } else {
                displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                        Util.getStringWithAppName(R.string.permission_not_granted_storage_dialog_subtitle),
                        getResources().getString(R.string.permission_not_granted_ok_text));
            }
        });
    }

    private void getPhotoFromCamera() {
        // The intent is built, and the token stored, before the launch, so the token is set even
        // when no camera app can handle the intent.
        Intent takePictureIntent =
                this.getTakePhotoIntent(this.currentMediaObject.exposeToGallery);

        try {
            startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't take photos");
        }
    }

    private void getPhotoFromGallery() {
        Intent getPictureIntent = getChoosePhotoIntent();

        try {
            startActivityForResult(getPictureIntent, CHOOSE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            getPhotoFromGalleryWithFilePicker();
        }
    }

    private void getPhotoFromGalleryWithFilePicker() {
        Intent getPictureIntent = new Intent();

        getPictureIntent.setType("image/*");
        getPictureIntent.setAction(Intent.ACTION_GET_CONTENT);

        try {
            startActivityForResult(getPictureIntent, CHOOSE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't select photos from gallery");
        }
    }

    /**
     * Same flow as getPhotoFromUser, with the video picker and the video capture and pick intents.
     */
    public void getVideoFromUser(final String jsonArgs) {
        try {
            this.currentMediaObject = new MediaObject(jsonArgs);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logDebugException("takeVideo was called with invalid arguments: " + jsonArgs, e);
            Toaster.displayToast("An error has occurred. Couldn't take a video");
            return;
        }

        if (currentMediaObject.galleryEnabled) {
            openVideoSourcePicker();
        } else {
            requestCameraPermissions(true);
        }
    }

    private void openVideoSourcePicker() {
        AlertDialog.Builder builder = getAlertDialogBuilder(this);
        builder.setTitle(getLocalizeStringOrDefault(R.string.select_video_source_title));

        String videoTakeChoice = this.getLocalizeStringOrDefault(R.string.take_video_source);
        String videoChooseChoice = this.getLocalizeStringOrDefault(R.string.choose_existing_source);
        String cancel = this.getLocalizeStringOrDefault(R.string.cancel);

        builder.setItems(
                new String[]{videoTakeChoice, videoChooseChoice, cancel},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selected) {
                        // Item 0 records with the camera, item 1 picks from the gallery, and item
                        // 2 (cancel) does nothing.
                        switch (selected) {
                            case 0:
                                requestCameraPermissions(true);
                                break;
                            case 1:
                                requestGalleryPermissions(true);
                                break;
                            default:
                                break;
                        }
                    }
                });

        builder.create().show();
    }

    private void getVideoFromCamera() {
        Intent takeVideoIntent = this.getTakeVideoIntent(this.currentMediaObject.exposeToGallery);

        try {
            startActivityForResult(takeVideoIntent, TAKE_VIDEO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't take videos");
        }
    }

    private void getVideoFromGallery() {
        Intent getVideoIntent = getChooseVideoIntent();
        try {
            startActivityForResult(getVideoIntent, CHOOSE_VIDEO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            getVideoFromGalleryWithFilePicker();
        }
    }

    private void getVideoFromGalleryWithFilePicker() {
        Intent getVideoIntent = new Intent();
        getVideoIntent.setType("video/*");
        getVideoIntent.setAction(Intent.ACTION_GET_CONTENT);

        try {
            startActivityForResult(getVideoIntent, CHOOSE_VIDEO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't select videos from gallery");
        }
    }

    private void chooseFile(String JSCallback, String zoneName) {
        // Starts a new file request whose callback and storage zone handleChooseFileResult uses;
        // CATEGORY_OPENABLE limits results to URIs that can be opened as streams.
        currentMediaObject = new MediaObject(JSCallback, true, zoneName);
        Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFileIntent.setType("*/*");
        chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(chooseFileIntent, CHOOSE_FILE_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device is missing a file picker");
        }
    }

    private void startSpeechRecognition(String JSCallback) {
        // The callback is stored before the permission request, so a denial can still answer the
        // page with an empty final result.
        currentJavascriptSpeechCallback = JSCallback;

        // The permission request and the recognizer are started on the UI thread, because this is
        // called from the JavaScript bridge thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                explicitlyRequestPermission(Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                        PERMISSION_REQUEST_SPEECH_RECOGNITION,
                        new PermissionResultCallback() {
                            @Override
                            public void onPermissionResult(int[] rawResults, Status overallResult) {
                                if (overallResult == Status.Success) {
                                    SpeechRecognitionManager.getInstance().startSpeechRecognition(new SpeechRecognitionManager.SpeechRecognitionListener() {
                                        @Override
                                        public void onSpeechResult(String text) {
                                            executeJavascriptSpeechCallback(text, false);
                                        }

                                        @Override
                                        public void onPartialResult(String text) {
                                            executeJavascriptSpeechCallback(text, true);
                                        }

                                        @Override
                                        public void onSpeechFailure() {
                                            executeJavascriptSpeechCallback("", false);
                                        }
                                    });
                                } else {
                                    Toaster.displayToast("Microphone permission is needed");
                                    executeJavascriptSpeechCallback("", false);
                                }
                            }
                        });
            }
        });
    }

    private void stopSpeechRecognition() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpeechRecognitionManager.getInstance().stopSpeechRecognition();
            }
        });
    }

    private void openDiagnosticsActivity() {
        startActivity(new Intent(this, DiagnosticsActivity.class));
    }

    /**
     * Synchronized because subscribeToApps starts a new thread for each call, so concurrent
     * requests update the subscription store one at a time. Invalid JSON does nothing, non-string
     * entries are skipped and duplicates removed, so ["a","b","a"] becomes [a, b].
     */
    private synchronized void handleRequestToSubscribeToApps(String currentAppGalleryOrApp, String appGuids) {
        JSONArray appGuidsJson;
        try {
            appGuidsJson = new JSONArray(appGuids);
        } catch (JSONException error) {
            return;
        }
        List<String> appGuidList = new ArrayList<>();
        for (int i = 0; i < appGuidsJson.length(); i++) {
            try {
                appGuidList.add(appGuidsJson.getString(i));
            } catch (JSONException ignored) {
            }
        }

        appGuidList = Arrays.asList(Util.unique(appGuidList.toArray(new String[0])));

        Logger.logDebug("subscribing for notifications - gallery: " + currentAppGalleryOrApp + " items: " + Util.stringifyCollection(appGuidList));

        // The store returns what changed against the saved subscriptions, and only that difference
        // is subscribed or unsubscribed as topics.
        NotificationSubscriptionPersistenceLayer.SubscriptionDelta delta =
                subscriptionStore.updateSubscriptionsInDatabase(currentAppGalleryOrApp, appGuidList);
        FirebaseTopicSubscriber.getInstance().subscribeToTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(delta.getToSubscribeTo()));
        FirebaseTopicSubscriber.getInstance().unsubscribeFromTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(delta.getToUnsubscribeFrom()));

        int newSubscriptionsCount = delta.getToSubscribeTo().size();

        if (newSubscriptionsCount > 0) {
            EventLogManager.getInstance().logAppSubscriptionEvent(newSubscriptionsCount);
        }
    }

    private void warnDebugIfUsingBuddyBuildClient() {
    }

    private class JeeneeAndroidJavascriptInterface {

        public static final String NAME = "JeeneeAndroid";

        /**
         * Sends each fix to the page as LocationModel JSON. A LOCATION_SETTINGS failure carries a
         * ResolvableApiException, which is cast and used to ask the user to turn location on.
         */
        private LocationManager.OnLocationUpdateListener locationUpdateListener = new LocationManager.OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                executeJavascriptLocationCallback(new LocationModel(location).toJSON());
            }

            @Override
            public void onLocationFailure(LocationManager.LocationError error, Exception exception) {
                Logger.logDebug("Location failure: " + error.name() + "\t" + exception.getMessage());
                switch (error) {
                    case NO_PERMISSION:
                        executeJavascriptLocationFailureCallback("Location permission denied");
                        Logger.logDebugException("", new Throwable("Unexpected location Failure"));
                        break;
                    case LOCATION_SETTINGS:
                        askForLocationSettingsChange((ResolvableApiException) exception);
                        break;
                    case OTHER:
                        executeJavascriptLocationFailureCallback("Unknown error");
                        break;
                }
            }
        };

        @JavascriptInterface
        public void setDataNotificationListener(final String JSCallback)
        {
            Logger.logDebug("JeeneeAndroid - setDataNotificationListener");
            // Each data notification's map becomes a JSON string, inserted as one string parameter
            // of the page's callback.
            DataNotificationsManager.getInstance().setDataNotificationListener(extra -> {
                String jsonExtra = new JSONObject(extra).toString();
                executeJavascript(new JsCallbackBuilder(JSCallback).insertStringParameter(jsonExtra).toString());
            });
        }

        @JavascriptInterface
        public void setOnNetworkConnectivityChangedListener(final String JSCallback) {
            Logger.logDebug("JeeneeAndroid - setOnNetworkConnectivityChangedListener");
            // Replaces any earlier connectivity listener; each change sends the page one boolean
            // parameter.
            networkStateChangeManager.setListener(new NetworkStateChangeManager.NetworkStateChangeListener() {
                @Override
                public void onChange(boolean isConnected) {
                    executeJavascript(new JsCallbackBuilder(JSCallback).insertBooleanParameter(isConnected).toString());
                }
            });
        }

        @JavascriptInterface
        public void openDiagnosticsActivity() {
            Logger.logDebug("JeeneeAndroid - openDiagnosticsActivity");
            MainActivity.this.openDiagnosticsActivity();
        }

        @JavascriptInterface
        public void setOnTokenRefreshListener(final String JSCallback) {
            Logger.logDebug("JeeneeAndroid - setOnTokenRefreshListener");
            // Each token change calls the page with three string parameters: the token, "true" and
            // the app guid string.
            FirebaseTokenContainer.OnTokenRefreshListener onTokenRefreshListener = new FirebaseTokenContainer.OnTokenRefreshListener() {
                @Override
                public void onTokenChange(String token) {
                    JsCallbackBuilder builder = new JsCallbackBuilder(JSCallback);
                    builder.insertStringParameter(token)
                            .insertStringParameter(String.valueOf(true))
                            .insertStringParameter("YOUR_APP_GUID");
                    executeJavascript(builder.toString());
                }
            };
            FirebaseTokenContainer.getInstance(MainActivity.this).setOnTokenRefreshListener(onTokenRefreshListener);
        }

        @JavascriptInterface
        public void GoogleSignIn(String url) {
            Logger.logDebug("JeeneeAndroid - GoogleSignIn");
            ExternalBrowserLoginHelper.initiateExternalBrowserLogin(MainActivity.this, Uri.parse(url));
            // onLogin.js runs without waiting for the page to report that it is loaded, right
            // after the external browser login is started.
            executeJavascript(AssetHelper.getAsset(MainActivity.this, "onLogin.js"), true);
        }

        @JavascriptInterface
        public void triggerChromeInstall() {
            Logger.logDebug("JeeneeAndroid - triggerChromeInstall");
            startActivity(new Intent(MainActivity.this, MissingBrowserActivity.class));
        }

        @JavascriptInterface
        public void openInNativeBrowser(String url) {
            Logger.logDebug("JeeneeAndroid - openInNativeBrowser");
            // Any URL is handed to the system as ACTION_VIEW; if no app can take it, the user sees
            // a toast.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException noAppCanHandle) {
                Toaster.displayToast("No app can handle url: " + url);
            }
        }

        @JavascriptInterface
        public void navigateToApp(final String appId, final String hashState) {
            Logger.logDebug("JeeneeAndroid - navigateToApp");
            // startApp loads a page in the WebView, which must happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appId, hashState);
                }
            });
        }

        @JavascriptInterface
        public void hideLoadingView() {
            Logger.logDebug("JeeneeAndroid - hideLoadingView");
            MainActivity.this.hideLoadingView();
        }

        @JavascriptInterface
        public void navigateToAppAndCloseAfterSync(final String appId, final String hashState) {
            Logger.logDebug("JeeneeAndroid - navigateToAppAndCloseAfterSync");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appId, hashState, true);
                }
            });
        }

        @JavascriptInterface
        public void subscribeToApps(final String currentAppGalleryOrApp, final String appGuids) {
            Logger.logDebug("JeeneeAndroid - subscribeToApps");
            // Does nothing when Util.isFedrampBuild is true; otherwise the database and topic work
            // runs on its own thread.
            if (Util.isFedrampBuild()) {
                return;
            }

            Thread operation = new Thread(new Runnable() {
                @Override
                public void run() {
                    handleRequestToSubscribeToApps(currentAppGalleryOrApp, appGuids);
                }
            });
            operation.start();
        }

        @JavascriptInterface
        public void createShortcut(String appId) {
            Logger.logDebug("JeeneeAndroid - createShortcut");
            HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, appId);
        }

        @JavascriptInterface
        public void scanBarcode(String callback) {
            Logger.logDebug("JeeneeAndroid - scanBarcode");
            Intent scanner = new Intent(MainActivity.this, BarcodeScannerActivity.class);
            scanner.putExtra("callback", callback);
            // The result returns through SCAN_REQUEST_CODE to handleScanResult, which fills the
            // callback kept in the "callback" extra.
            startActivityForResult(scanner, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void scanCode(String callback, String existingApiKey) {
            Logger.logDebug("JeeneeAndroid - scanCode");
            // When barcode scanning is not allowed in this build, the page still gets its
            // callback, with an empty result.
            if (Util.isFedrampBuild()) {
                Toaster.displayLongToast("Can't scan barcode. This app can't use Scandit due to compliance reasons, please contact the app creator.");
                String js = callback.replace("{0}", "");
                executeJavascript(js);
                return;
            }

            Intent scanner = new Intent(MainActivity.this, ScanActivity.class);
            scanner.putExtra("callback", callback);
            scanner.putExtra("custom_api_key", existingApiKey);
            startActivityForResult(scanner, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void goBack(boolean useWebNavigation) {
            Logger.logDebug("JeeneeAndroid - goBack");
            MainActivity.this.goBack(useWebNavigation);
        }

        @JavascriptInterface
        public void takePhoto(String jsonArgs) {
            Logger.logDebug("JeeneeAndroid - takePhoto");
            getPhotoFromUser(jsonArgs);
        }

        @JavascriptInterface
        public void takeVideo(String jsonArgs) {
            Logger.logDebug("JeeneeAndroid - takeVideo");
            getVideoFromUser(jsonArgs);
        }

        @JavascriptInterface
        public void enableWebViewDebugging() {
            Logger.logDebug("JeeneeAndroid - enableWebViewDebugging");
            makeWebViewDebuggable();
        }

        /**
         * Chosen files, mapped in FileStorage, are read first; otherwise the photo for the current
         * app is read as a bitmap. A missing file gives "", and an exception is logged and thrown
         * back to the bridge.
         */
        @JavascriptInterface
        public String getBase64Photo(String mediaToken) {
            Logger.logDebug("JeeneeAndroid - getBase64Photo. token: " + mediaToken);
            try {
                Uri fileUri = FileStorage.getInstance().getUriForToken(MainActivity.this, mediaToken);
                if (fileUri != null) {
                    String base64File = Util.getFileAsBase64String(fileUri);
                    if (base64File == null) {
                        Toaster.displayToast("error occurred while uploading a file/image");
                        return "";
                    }
                    return base64File;
                }
                Bitmap bitmap = photoStorage.getPhoto(MainActivity.this, currentAppGuid, mediaToken);
                return (bitmap != null) ? BitmapUtil.bitmapToBase64(bitmap) : "";
            } catch (Exception e) {
                Logger.logDebugException("An exception was thrown from getBase64Photo", e);
                throw e;
            }
        }

        @JavascriptInterface
        public void getFileStorageUrl(final String token, final String JSCallback) {
            Logger.logDebug("JeeneeAndroid - getFileStorageUrl");
            FireBaseStorageHelper.GetFileDownloadUrlListener listener = new FireBaseStorageHelper.GetFileDownloadUrlListener() {
                @Override
                public void onSuccess(String downloadUrl) {
                    Logger.logDebug("getFileStorageUrl success");
                    String js = JSCallback;
                    js = js.replace("{0}", downloadUrl);
                    executeJavascript(js);
                }

                @Override
                public void onFailure(String failureReason) {
                    Logger.logDebug("getFileStorageUrl failure. Status: " + failureReason + "\t Token: " + token);
                    CrashlyticsHelper.logException(new Throwable("Failed to get storage url"));
                    String js = JSCallback;
                    // Only the reason "missing_auth_token" is passed through to the page, so it
                    // can tell a missing token from any other failure, which gives "".
                    if ("missing_auth_token".equals(failureReason)) {
                        js = js.replace("{0}", failureReason);
                    } else {
                        js = js.replace("{0}", "");
                    }
                    executeJavascript(js);
                }
            };
            FireBaseStorageHelper.getInstance().getFileDownloadUrl(token, listener);
        }

        @JavascriptInterface
        public void clearPhotoStorageForCurrentApp() {
            Logger.logDebug("JeeneeAndroid - clearPhotoStorageForCurrentApp");
            // The current time is passed as the cutoff to the same cleanup the page can call with
            // its own time.
            long timeStamp = System.currentTimeMillis();
            clearPhotoStorageForApp(currentAppGuid, timeStamp);
        }

        @JavascriptInterface
        public void clearPhotoStorageForApp(String appId, long timeStamp) {
            Logger.logDebug("JeeneeAndroid - clearPhotoStorageForApp");
            // An empty or null app id is ignored, so cleanup never runs without an app to scope
            // it.
            if (TextUtils.isEmpty(appId)) {
                return;
            }

            try {
                StorageUtils.deleteOldFilesFromInternalStorage(appId, timeStamp);
                StorageUploadSessionDataBase.clearOldSessions(appId, timeStamp);
            } catch (Exception e) {
                Logger.logDebugException("An exception was thrown from clearPhotoStorageForCurrentApp", e);
            }
        }

        @JavascriptInterface
        public void printFiles() {
            Logger.logDebug("JeeneeAndroid - printFiles");
            Logger.logDebug("files of " + currentAppGuid + ": " + StorageUtils.getExistingFilesNames(currentAppGuid));
        }

        @JavascriptInterface
        public String returnPhoto() {
            Logger.logDebug("JeeneeAndroid - returnPhoto");
            // Returns the pending token and ends the request by clearing currentMediaObject; a
            // later result for that request no longer finds it.
            String token = currentMediaObject.mediaToken;
            currentMediaObject = null;
            return token;
        }

        @JavascriptInterface
        public void externalLink(String url) {
            Logger.logDebug("JeeneeAndroid - externalLink");
            resolveAndStartExternalUrl(url);
        }

        @JavascriptInterface
        public void shareText(String subject, String text) {
            Logger.logDebug("JeeneeAndroid - shareText");
            ShareManager.shareWithAnyApp(MainActivity.this, subject, text, null);
        }

        @JavascriptInterface
        public void shareText(String subject, String text, String fileName, final String base64FileContent) {
            Logger.logDebug("JeeneeAndroid - shareText (with file)");
            ShareManager.createFileAndShareWithAnyApp(MainActivity.this, subject, text, fileName, base64FileContent);
        }

        @JavascriptInterface
        public void openMap(String url) {
            Logger.logDebug("JeeneeAndroid - openMap");
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            // The intent is bound to a fixed maps activity class.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        }

        @JavascriptInterface
        public void clearCache() {
            Logger.logDebug("JeeneeAndroid - clearCache");
            offlineCache.clearCache(MainActivity.this);
        }

        @JavascriptInterface
        public void cacheFiles(final String encodedUrls, final String templatename, final String javascriptResponse) {
            Logger.logDebug("JeeneeAndroid - cacheFiles");
            // The template name is stored before the background thread starts, so a PDF opened
            // during caching already has it.
            currentCacheContextLongName = templatename;

            Thread operation = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug("parsing encoded url caching list of character length: " + encodedUrls.length());

                    JSONArray urlListJson;
                    try {
                        urlListJson = new JSONArray(encodedUrls);
                    } catch (JSONException error) {
                        Logger.logDebugException("failed to parse json array passed into javascriptcache files interface: " + encodedUrls, error);
                        return;
                    }

                    Logger.logDebug("parsed url caching list, it contained this many urls: " + urlListJson.length());

                    List<String> urlList = new ArrayList<>(urlListJson.length());
                    try {
                        for (int index = 0; index < urlListJson.length(); index++) {
                            // Each element is added as text; if reading fails part way, the URLs
                            // read so far are still cached.
                            urlList.add(urlListJson.get(index).toString());
                        }
                    } catch (Exception e) {
                        Logger.logDebugException("failed to interpret json array", e);
                    }

                    Logger.logDebug("starting to cache files");
                    // Caching uses the current auth cookie, and its completion runnable runs the
                    // page's response script on the UI thread.
                    offlineCache.setCachedFilesForAppTemplate(MainActivity.this,
                            templatename,
                            getCookie(".JEENEEATH"),
                            urlList.toArray(new String[urlList.size()]), new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logDebug("finished caching, running callback");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            executeJavascript(javascriptResponse);
                                        }
                                    });
                                }
                            });
                }
            });
            operation.start();
        }

        @JavascriptInterface
        public void setCurrentTemplate(String currentTemplate) {
            Logger.logDebug("JeeneeAndroid - setCurrentTemplate:\t" + currentTemplate);
            currentAppLongName = currentTemplate;
            CrashlyticsHelper.setAppName(currentAppLongName);
        }

        @JavascriptInterface
        public void setCurrentAppGuid(String currentAppGuidFromJavascript, boolean hasAutomaticUpdates) {
            Logger.logDebug("JeeneeAndroid - setCurrentAppGuid:\t" + currentAppGuidFromJavascript);
            // Skips setup when the guid equals the last one set up; after setting up A, then B,
            // then A again, A is set up again because setUpAppGuid holds B.
            if (currentAppGuidFromJavascript.equals(setUpAppGuid)) {
                return;
            }

            setUpAppGuid = currentAppGuidFromJavascript;
            currentAppGuid = currentAppGuidFromJavascript;
            currentAppHasAutomaticUpdates = hasAutomaticUpdates;
            CrashlyticsHelper.setAppGuid(currentAppGuid);
            // Per-app setup: rollout flags, theme, notification subscription and topics, and a
            // dynamic shortcut for the guid.
            getRollOuts();
            MainActivity.this.getAppTheme();

            subscriptionStore.subscribeForNotifications(currentAppGuidFromJavascript);
            FirebaseTopicSubscriber.getInstance().subscribeToTopics(MainActivity.this, FirebaseTopicGenerator.getTopicsForAppGuid(currentAppGuidFromJavascript));

            DynanmicShortcutsManager.createDynamicShortcut(MainActivity.this, currentAppGuidFromJavascript);
        }

        @JavascriptInterface
        public void clearCookies() {
            Logger.logDebug("JeeneeAndroid - clearCookies");
            // Removes every cookie in the WebView cookie store; the result of removal is not used.
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                }
            });
        }

        @JavascriptInterface
        public void setAuthCookie(String cookie) {
            Logger.logDebug("JeeneeAndroid - setAuthCookie");
            // Stores the cookie as "<AUTH_COOKIE_KEY>=<value>" for the current host, which is
            // where getCookie reads it back.
            CookieManager.getInstance().setCookie(getAppSheetHost(), Constants.AUTH_COOKIE_KEY + "=" + cookie);
        }

        @JavascriptInterface
        public void closeAppSheet(String message) {
            Logger.logDebug("JeeneeAndroid - closeAppSheet");
            // The message is not used; the activity finishes.
            MainActivity.this.finish();
        }

        @JavascriptInterface
        public void setStatusBarColor(final String inputColor) {
            Logger.logDebug("JeeneeAndroid - setStatusBarColor");
            final int colorToSet;
            // The color is parsed on the bridge thread, and only a valid value such as "#FF0000"
            // is posted to the UI thread; an unparsable string is logged and the bar keeps its
            // color.
            try {
                colorToSet = Color.parseColor(inputColor);
            } catch (Exception e) {
                Logger.logDebugException("failed to parse requested status bar color: \"" + inputColor + "\"", e);
                return;
            }

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setStatusBarColor(colorToSet);
                }
            });
        }

        @JavascriptInterface
        public void startLocationUpdates(String JSCallback, long interval, long fastestInterval, int priorityMode) {
            Logger.logDebug("JeeneeAndroid - startLocationUpdates with interval");
            // interval, fastestInterval and priorityMode are passed into
            // LocationConfigurationParams.
            startLocationUpdates(JSCallback,
                    new LocationConfigurationParams(interval, fastestInterval, priorityMode));
        }

        @JavascriptInterface
        public void startLocationUpdates(String JSCallback) {
            Logger.logDebug("JeeneeAndroid - startLocationUpdates");
            startLocationUpdates(JSCallback, null);
        }

        private void startLocationUpdates(String JSCallback, LocationConfigurationParams configParams) {
            // The callback and settings are stored before the permission request, so both the
            // grant path and the denial path can answer the page.
            currentJavascriptLocationCallback = JSCallback;
            currentLocationConfigurationParams = configParams;
            try {
                explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQUEST_FOR_LOCATION,
                        new PermissionResultCallback() {
                            @Override
                            public void onPermissionResult(int[] grantResults, Status overallResult) {
                                if (overallResult == Status.Success) {
                                    startLocationUpdatesAfterPermission();
                                } else {
                                    executeJavascriptLocationFailureCallback("Location permission denied");
                                }

                            }
                        },
                        Util.getStringWithAppName(R.string.permission_not_granted_location_dialog_subtitle));
            } catch (IllegalStateException exception) {
                Logger.logDebug("Jeenee locationupdates: multiple permission requests");
                exception.printStackTrace();
            }
        }

        @JavascriptInterface
        public void stopLocationUpdates() {
            Logger.logDebug("JeeneeAndroid - stopLocationUpdates");
            LocationManager.getInstance().stopLocationUpdates();
            // Clears the callback after stopping, so an update that still arrives stops updates
            // again instead of running script.
            currentJavascriptLocationCallback = null;
        }

        private void startLocationUpdatesAfterPermission() {
            // Custom parameters from the four-argument startLocationUpdates win; otherwise
            // high-accuracy updates are requested.
            if (currentLocationConfigurationParams != null) {
                LocationManager.getInstance().registerForLocation(locationUpdateListener,
                        currentLocationConfigurationParams);
            } else {
                LocationManager.getInstance().registerForHighAccuracyLocation(locationUpdateListener);
            }
        }

        private void askForLocationSettingsChange(ResolvableApiException resolvable) {
            try {
                // The handler is bound before the resolution dialog is started, so that the user's
                // choice returns to startLocationUpdatesAfterPermission or to a "Device location
                // is off" failure.
                MainActivity.this.addOnActivityResultHandler(LOCATION_SETTINGS_CODE, new ActivityResultHandler() {
                            @Override
                            public void onActivityResult(int resultCode, Intent data) {
                                if (resultCode == RESULT_OK) {
                                    startLocationUpdatesAfterPermission();
                                } else {
                                    executeJavascriptLocationFailureCallback("Device location is off");
                                }
                            }
                        }
                );
                resolvable.startResolutionForResult(MainActivity.this, LOCATION_SETTINGS_CODE);

            } catch (IntentSender.SendIntentException sendEx) {
                sendEx.printStackTrace();
            } catch (IllegalStateException exception) {
                resolvable.printStackTrace();
            }
        }

        @JavascriptInterface
        public void startNFCScan(String JSCallback) {
            Logger.logDebug("JeeneeAndroid - startNFCScan");
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(MainActivity.this);

            // Without an NFC adapter, or with NFC turned off, the user gets a toast, no dialog is
            // shown and no scan starts.
            if (mNfcAdapter == null) {
                Toaster.displayToast("Your device does not support NFC");
                return;
            }

            if (!mNfcAdapter.isEnabled()) {
                Toaster.displayToast("NFC is disabled in your device's settings");
                return;
            }
            showNFCDialog();

            // The intent handed to NFCManager targets this activity class and carries the
            // callback, which is how handleNFCScanResult tells this scan's result from a tag the
            // system delivered.
            Intent intent = new Intent(MainActivity.this, MainActivity.this.getClass());
            intent.putExtra(NFC_CALLBACK_EXTRA_KEY, JSCallback);
            NFCManager.getInstance().startNdefScan(MainActivity.this, intent, NFC_SCAN_CODE);
        }

        @JavascriptInterface
        public void onJavaScriptLoaded() {
            Logger.logDebug("JeeneeAndroid - onJavaScriptLoaded");
            // Setting the flag lets pending executeJavascript retries run at their next attempt,
            // and later scripts run at once.
            isJavaScriptLoaded = true;

            executeJavascript("AppState.UserInformation.Id", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String userId) {
                    // An empty user id is not sent to Crashlytics.
                    if (!TextUtils.isEmpty(userId)) {
                        CrashlyticsHelper.setUserId(userId);
                        Logger.logDebug("Got user ID: " + userId);
                    }
                }
            });

            // From now on, the event log sends its events to the page as JavaScript through this
            // activity.
            EventLogManager.getInstance().setEventLogListener(js -> executeJavascript(js));
        }

        @JavascriptInterface
        public void chooseFile(String callback) {
            // Calls without a zone are logged as exceptions and use the "GLOBAL" zone.
            Logger.logDebugException("JeeneeAndroid - chooseFile", new Throwable("chooseFile was called without drzZone param"));
            chooseFile(callback, "GLOBAL");
        }

        @JavascriptInterface
        public void chooseFile(String callback, String zoneName) {
            Logger.logDebug("JeeneeAndroid - chooseFile");
            MainActivity.this.chooseFile(callback, zoneName);
        }


        @JavascriptInterface
        public void startSpeechRecognition(String JSCallback) {
            Logger.logDebug("JeeneeAndroid - startSpeechRecognition");
            MainActivity.this.startSpeechRecognition(JSCallback);
        }

        @JavascriptInterface
        public void stopSpeechRecognition() {
            Logger.logDebug("JeeneeAndroid - stopSpeechRecognition");
            MainActivity.this.stopSpeechRecognition();
        }

        @JavascriptInterface
        public void printUrlStorage() {
            Logger.logDebug("JeeneeAndroid - printUrlStorage");
            StorageUploadSessionDataBase.printStorage();
        }

        @JavascriptInterface
        public void setStorageAuth(String authToken) {
            Logger.logDebug("JeeneeAndroid - setStorageAuth");
            FireBaseStorageHelper.getInstance().setAuthToken(authToken);
        }

        @JavascriptInterface
        public void revokeStorageAuth() {
            Logger.logDebug("JeeneeAndroid - revokeStorageAuth");
            FireBaseStorageHelper.getInstance().revokeStorageAuth();
        }

        @JavascriptInterface
        public void setNativeLocalizationStrings(String stringsJson) {
            Logger.logDebug("JeeneeAndroid - setNativeLocalizationString");
            // An empty value or the text "undefined" clears the strings, and invalid JSON also
            // clears them, so getLocalizeStringOrDefault falls back to the resource strings.
            if (Util.isNullOrEmpty(stringsJson) || "undefined".equals(stringsJson)) {
                localizationStrings = null;
                return;
            }

            try {
                localizationStrings = new JSONObject(stringsJson);
            } catch (JSONException e) {
                e.printStackTrace();
                localizationStrings = null;
            }
        }

        @JavascriptInterface
        public void logError(String description, String additionalDetails) {
            Logger.logDebug("JeeneeAndroid - logError");
            // The description becomes the Throwable message and the details the log text.
            Logger.logDebugException(additionalDetails, new Throwable(description));
        }
    }


}
