/*
 * Routes the main WebView's traffic. Requests are answered from the offline cache or from locally
 * stored photos and videos. mailto, sms and tel links go to ShareManager. URLs carrying a method
 * marker are dispatched to in-app handlers, and the certificate of one expected host is checked
 * against a bundled one. Loading, SSL decisions and page completion all go through mainActivity,
 * which also owns the loading spinner and the history-clearing flag.
 */
package valmeMex.valmeMex.web;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.ExternalContentHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.StorageUtils;
import valmeMex.valmeMex.storage.VideoStorage;
import valmeMex.valmeMex.util.Util;

public class MainWebViewClient extends WebViewClient {
    private interface UrlOverrideHandler {
        void OverrideUrl(String url);
    }

    /**
     * Marks a request for a stored photo or video; the "path" query parameter holds the token that
     * PhotoStorage resolves.
     */
    private static final String URL_PHOTO_INDICATOR = "jeenee_url";
    private static final String URL_METHOD_INDICATOR = "jeenee_method";
    private static final String VIDEO_DURATION_HEADER_KEY = "video-duration";

    /**
     * Keyed by the "method" query parameter value; filled once, when the client is built.
     */
    private Map<String, UrlOverrideHandler> overrideUrlHandlers;

    // urls containing any of these substrings are not overridden
    private String[] denyListedUrlOverrideSubstrings = {
        "_page=",
        "jeenee_url",
        "about:blank",
        "account/login"
    };

    private MainActivity mainActivity;
    private OfflineCache offlineCache;
    private PhotoStorage photoStorage;

    public MainWebViewClient(MainActivity mainActivity, OfflineCache offlineCache, PhotoStorage photoStorage) {
        // This runs before the fields are assigned, but that is fine: the handlers read
        // mainActivity only when they are called, not when they are created.
        initOverrideUrlHandlers();

        this.offlineCache = offlineCache;
        this.photoStorage = photoStorage;
        this.mainActivity = mainActivity;
    }

    private void initOverrideUrlHandlers() {

        this.overrideUrlHandlers = new HashMap<>();


        this.overrideUrlHandlers.put("StartSpinner", new UrlOverrideHandler() {
            @Override
            public void OverrideUrl(String url) {
                mainActivity.showLoadingView();
            }
        });

        this.overrideUrlHandlers.put("StopSpinner", new UrlOverrideHandler() {
            @Override
            public void OverrideUrl(String url) {
                mainActivity.hideLoadingView();
            }
        });

        this.overrideUrlHandlers.put("TargetBlank", new UrlOverrideHandler() {
            @Override
            public void OverrideUrl(String url) {
                ExternalContentHelper.openExternalUrl(mainActivity, url, null);
            }
        });
    }

    /**
     * A deny-listed URL is returned to the WebView unhandled by shouldOverrideUrlLoading.
     */
    private boolean isDenyListedOverrideUrl(String url) {
        String lowercaseUrl = url.toLowerCase();
        for (String urlSub : denyListedUrlOverrideSubstrings) {
            if (lowercaseUrl.contains(urlSub)) {
                return true;
            }
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // didCrash is only called on O and later; older versions log null.
        Logger.logDebug("Renderer Gone. Did crash? " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? detail.didCrash() : null));
        CrashlyticsHelper.logException(new Throwable("Webview crash"));
        // The super result decides whether the app survives the renderer's loss.
        return super.onRenderProcessGone(view, detail);
    }

    /**
     * We want to proceed with SSL errors, if they meet the following criteria:
     *
     * - The host we are trying to load is www.appsheet.com
     * - The error is SSL_UNTRUSTED
     * - The response's certificate is a known-good certificate
     *
     * Otherwise the request is cancelled.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Proceeds only when all three checks pass. Any exception, for example a null URL, a
        // missing reflected field or an unreadable asset, ends in cancel. The host checked is that
        // of view.getUrl(), the WebView's current URL.
        try {
            if (!new URL(view.getUrl()).getHost().equals("www.appsheet.com")) {
                Logger.logDebug(String.format("do not proceed with ssl erroring request to %s because it wasn't to www.appsheet.com",
                        view.getUrl()));
                handler.cancel();
                return;
            }

            if (error.getPrimaryError() != SslError.SSL_UNTRUSTED) {
                Logger.logDebug(String.format("do not proceed with ssl erroring request to %s because it wasn't an SSL_UNTRUSTED error",
                        view.getUrl()));
                handler.cancel();
                return;
            }


            // getIssuedBy() is called before reading the private X509 certificate field via reflection
            SslCertificate certificate = error.getCertificate();
            certificate.getIssuedBy();

            // use reflection to expose
            Field certField = certificate.getClass().getDeclaredField("mX509Certificate");
            certField.setAccessible(true);

            // The platform's SslCertificate exposes no public X509Certificate, so the private
            // field is read directly.
            X509Certificate cert = (X509Certificate)certField.get(certificate);

            // instantiate java X509Certificate from our embedded text file
            X509Certificate knownGoodCert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(
                    mainActivity.getAssets().open("appsheet.com-ssl-certificate.txt"));

            // Certificate equality compares the encoded forms, so only a byte-for-byte match with
            // the bundled certificate proceeds.
            if (!cert.equals(knownGoodCert)) {
                Logger.logDebug(String.format("do not proceed with ssl erroring request to %s because the response's certificate doesn't match the known good certificate. this may be happening because we updated our certificate, or because someone is trying to MITM us which would be poor",
                        view.getUrl()));

                handler.cancel();
                return;
            }

            Logger.logDebug(String.format("proceeding with request to %s despite ssl error", view.getUrl()));
            handler.proceed();

        } catch (Exception ex) {
            Logger.logDebugException("exception in SSL error handling code", ex);

            Logger.logDebug(String.format("do not proceed with request to %s because of ssl error", view.getUrl()));
            handler.cancel();
        }

    }

    /**
     * Runs off the main thread. Cached resources are checked first; stored media is served only
     * when no cache entry exists. Returning super's result lets the WebView load from the network.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (offlineCache.containsCachedDataForUrl(mainActivity, mainActivity.getCurrentAppLongName(), url)) {
            OfflineCache.CachedFileMetadata cachedFile = offlineCache.getCachedDataForUrl(
                    mainActivity,
                    mainActivity.getCurrentAppLongName(),
                    url
            );

            if (cachedFile != null) {
                FileInputStream fileInputStream;
                try {
                    fileInputStream = new FileInputStream(cachedFile.getFilePath());
                } catch (FileNotFoundException e) {
                    Logger.logDebugException("failed to return cached resource for url: " + url, e);
                    return super.shouldInterceptRequest(view, request);
                }

                Logger.logDebug("intercepting request for url: " + url);
                return new WebResourceResponse(cachedFile.getMimeType(), "", fileInputStream);
            }
        } else if (url.contains(URL_PHOTO_INDICATOR)) {
            Uri uri = Uri.parse(url);
            String token = uri.getQueryParameter("path");
            String path = photoStorage.getPhotoPathForToken(mainActivity, token);
            InputStream inputStream;

            // For a video the page gets a JPEG thumbnail, with the duration in whole seconds in a
            // header. For example, 90500 ms gives "90". If no thumbnail can be made, control falls
            // through and streams the file itself.
            if(path != null && path.toLowerCase().endsWith(".mp4")) {
                // Waits so that the duration and thumbnail are read from a fully written file.
                VideoStorage.waitForSavingToFinish();
                long durationInMillis = Util.getVideoDuration(Uri.parse(path));
                String durationInSeconds = String.valueOf(durationInMillis / 1000);
                Map<String, String> headers = new HashMap<>();
                headers.put(VIDEO_DURATION_HEADER_KEY, durationInSeconds);

                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                if (thumbnail != null) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    ByteArrayInputStream thumbnailInputStream = new ByteArrayInputStream(outputStream.toByteArray());
                    return new WebResourceResponse("image/jpeg", "", 200, "OK", headers, thumbnailInputStream);
                }

            }

            try {
                inputStream = StorageUtils.getInputStream(path);
            } catch (FileNotFoundException | SecurityException e) {
                Logger.logDebugException("failed to open photo file", e);
                return super.shouldInterceptRequest(view, request);
            }

            // Everything served through this path is labelled image/jpeg, and the encoding is left
            // empty.
            return new WebResourceResponse("image/jpeg", "", inputStream);
        }
        return super.shouldInterceptRequest(view, request);
    }



    /**
     * mailto, sms and tel links are consumed here. Any other URL that is not deny-listed is loaded
     * in this same WebView and reported as handled. A "method" handler runs first if one exists,
     * and an unknown or failing method is only logged. Deny-listed URLs return false, so the
     * WebView loads them itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (ShareManager.isMailtoUrl(url)) {
            MailTo mailto = MailTo.parse(url);
            ShareManager.shareWithEmail(mainActivity, mailto.getTo(), mailto.getSubject(), mailto.getBody());
            return true;
        }
        if (ShareManager.isSmsUrl(url)) {
            ShareManager.shareWithSms(mainActivity, url);
            return true;
        }
        if (ShareManager.isTelUrl(url)) {
            ShareManager.shareWithTelephone(mainActivity, url);
            return true;
        }

        if (!isDenyListedOverrideUrl(url)) {
            if (url.contains(URL_METHOD_INDICATOR)) {
                Map<String, String> params;
                try {
                    params = Util.getQueryStringParameters(url);
                } catch (Exception e) {
                    Logger.logDebugException("failed to get method params of url when during overriding for url=" + url, e);
                    // An unparseable URL is given back to the WebView rather than loaded here.
                    return false;
                }

                if (!params.containsKey("method")) {
                    Logger.logDebug("the url was in a format that should be overridden, but did not contain a method: " + url);
                    return false;
                }

                String method = params.get("method");

                if (overrideUrlHandlers.containsKey(method)) {
                    try {
                        overrideUrlHandlers.get(method).OverrideUrl(url);
                    } catch (Exception e) {
                        Logger.logDebugException("failed to override url=" + url + " with method=" + method, e);
                    }

                    Logger.logDebug("successfully overrode url=" + url + " with method=" + method);
                } else {
                    Logger.logDebug("did not contain a handler for method=" + method);
                }
            }

            view.loadUrl(url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The flag is reset as it is read, so history is cleared once, after the load that asked
        // for it.
        if (mainActivity.getAndResetShouldClearHistoryAfterLoad()) {
            view.clearHistory();
        }

        mainActivity.hideLoadingView();
    }
}
