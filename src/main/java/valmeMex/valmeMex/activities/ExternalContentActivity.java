/*
 * Shows a URL from the launching intent in an in-app WebView with an address bar. The bar shows
 * the page host as subtitle and the page title as title, plus a back button that closes the screen
 * and a button that hands the current URL to another app. The theme is chosen from an intent flag
 * before the layout is inflated. The WebViewClient loads http(s) links in place and sends other
 * schemes out as intents, using a browser_fallback_url extra when no app accepts them. After a
 * hand-off to another app, isDone makes the activity finish when the user returns.
 */
package valmeMex.valmeMex.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.util.Util;

/**
 * This activity acts much like a browser and allows navigation within the WebView. The intent that creates this activity should contain the
 * key URL_EXTRA_KEY for the URL to load into the WebView
 *
 */
public class ExternalContentActivity extends WebViewActivity {

	public static final String URL_EXTRA_KEY = "url";
	public static final String DARK_THEME_KEY = "dark_theme";

	private WebView webView;

	private ImageView backButton;
	private TextView titleTV;
	private TextView subTitleTV;
	private ImageView externalBrowserButton;
	/**
	 * This is set after a successful external hand-off; onResume checks it so that coming back
	 * closes this screen.
	 */
	private boolean isDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		boolean isDarkTheme = intent.getBooleanExtra(DARK_THEME_KEY, false);

		// The theme has to be set before setContentView so that the inflated address bar uses it.
		if (isDarkTheme) {
			setTheme(R.style.AppTheme_AddressBar_Dark);
		} else {
			setTheme(R.style.AppTheme_AddressBar);
		}

		setContentView(R.layout.activity_external_content);
		initView();
		setupWebView();

		// A missing extra gives null, which is passed to loadUrl unchanged.
		String url = intent.getStringExtra(URL_EXTRA_KEY);
		handleUrl(url);

	}

	private void initView() {
		webView = (WebView) findViewById(R.id.external_content_webview);
		titleTV = (TextView) findViewById(R.id.address_bar_title_TV);
		subTitleTV = (TextView) findViewById(R.id.address_bar_subtitle_TV);
		backButton = (ImageView) findViewById(R.id.address_bar_back_button);
		externalBrowserButton = (ImageView) findViewById(R.id.address_bar_open_externally_button);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		externalBrowserButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// This uses the WebView's current URL, not the one from the intent, so a page
				// reached by following links is what gets opened.
				String url = webView.getUrl();
				if (url == null) {
					Toaster.displayToast("Can't open url");
					Logger.logDebugException("Can't open url", new Throwable("External content url is null"));
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
					// isDone is set only when startActivity succeeds; if no app accepts the URL,
					// the user stays on the page.
					isDone = true;
				} catch (ActivityNotFoundException e) {
					Toaster.displayToast("No app can handle url: " + url);
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isDone) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the WebView history first and leaves the activity only when there is
		// no history left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Opens the given url in this activity
	 */
	private void handleUrl(String url) {
		Logger.logDebug("navigating external content webview to url: " + url);
		webView.loadUrl(url);

	}

	@Override
	protected WebView getWebView() {
		return webView;
	}

	@Override
	protected void setupWebView() {
		super.setupWebView();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				try {
					URL theUrl = new URL(url);
					url = theUrl.getHost();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				subTitleTV.setText(url);
				titleTV.setText(null);
				externalBrowserButton.setVisibility(View.VISIBLE);
			}

			// Returning true stops the WebView from loading the URL itself, and false lets it load
			// normally. A non-network scheme is parsed as an intent URI and sanitized before
			// launch. If no activity handles it and it carries browser_fallback_url, that URL is
			// loaded here instead. Otherwise, including when the URI can't be parsed, the method
			// falls through to false.
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// redirect non http urls
				if (!URLUtil.isNetworkUrl(url)) {
					try {
						Intent intent = Intent.parseUri(url, 0);

						Util.sanitizeIntent(intent);

						try {
							startActivity(intent);
							return true;
						} catch (ActivityNotFoundException e) {
							if (intent.hasExtra("browser_fallback_url")) {
								// if there is a fallback url from the intent load that url
								String fallbackUrl = intent.getExtras().getString("browser_fallback_url");
								ExternalContentActivity.this.webView.loadUrl(fallbackUrl);
								return true;
							}
						}

					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}

				return false;
			}
		});

		webView.setWebChromeClient(new WebViewActivityWebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleTV.setText(title);
			}
		});
	}

	/**
	 * This page exposes no JavaScript bridge, so both the object and its name are null.
	 */
	@Override
	protected Object getJavascriptInterface() {
		return null;
	}

	@Override
	protected String getJavascriptInterfaceName() {
		return null;
	}
}
