package valmeMex.valmeMex.web;

import android.webkit.WebChromeClient;

/**
 * The WebChromeClient that the app's web views start from.
 */
public class BaseWebChromeClient extends WebChromeClient {
}
