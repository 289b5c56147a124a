/*
 * Loads a local HTML page from the app's assets that drives a PDF download, then hands the
 * finished file to an external PDF viewer. The page calls back through the bridge named pdf to
 * start the work. The activity first checks OfflineCache for this URL under the app long name, and
 * otherwise downloads to a fixed file using the auth cookie. Progress and error states go back to
 * the page as JavaScript calls. After the hand-off, isDone makes the activity finish on return.
 */
package valmeMex.valmeMex.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.util.Util;

public class PdfViewerActivity extends WebViewActivity {

	public static final String EXTRA_PDF_URL = "pdf_url";
	public static final String EXTRA_AUTH_COOKIE = "extra_auth_cookie";
	private static final String OPEN_PDF_HTML_FILE_NAME = "open_pdf.html";

	public static final String EXTRA_CURRENT_APP_LONG_NAME = "appLongName";

	private WebView webView;

	private String url;
	private String authCookie;

	private String appLongName;

	/**
	 * In the cached case this is set before the viewer is launched; after a download it is set
	 * only on success, so a failed download leaves the page open to show its error.
	 */
	private boolean isDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The WebView is looked up before super.onCreate, so getWebView() already returns it while
		// the superclass's onCreate runs.
		setContentView(R.layout.activity_pdf_viewer);
		webView = (WebView) findViewById(R.id.pdf_viwer_webview);
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		url = intent.getStringExtra(EXTRA_PDF_URL);
		final String appLongName = intent.getStringExtra(EXTRA_CURRENT_APP_LONG_NAME);
		this.appLongName = appLongName;
		authCookie = intent.getStringExtra(EXTRA_AUTH_COOKIE);

		setupWebView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isDone)
			finish();
	}

	private class PdfInterface {
		public static final String NAME = "pdf";

		@JavascriptInterface
		public void startDownloadingPdf() {
			Logger.logDebug("pdf viewer webview requested pdf to start loading");
			PdfViewerActivity.this.startDownloadingPdf();
		}

	}

	/**
	 * A cached copy takes priority: if one exists, nothing is downloaded and the cached file path
	 * is opened. Otherwise the file is always written to the same doc.pdf path, so each download
	 * overwrites the one before it.
	 */
	private void startDownloadingPdf() {
		OfflineCache cache = OfflineCache.getInstance(this);
		if (cache.containsCachedDataForUrl(this, appLongName, url)) {
			isDone = true;
			setProgressToComplete();
			openPdfWithAnotherViewer(cache.getCachedDataForUrl(this, appLongName, url).getFilePath());
			return;
		}
		FileDownloader.download(url,
				getPdfPath(),
				authCookie,
				new FileDownloader.SingleDownloadFinishedListener() {
					@Override
					public void onFinished(FileDownloader.SingleFileDownloadResult result) {
						if (result.getStatus() == Status.Success) {
							setProgressToComplete();
							openPdfWithAnotherViewer(getPdfPath());
							isDone = true;
						} else {
							displayDownloadError();
						}
					}
				});
	}

	private void displayDownloadedWrongContentTypeError() {
		executeJavascript("displayDownloadedWrongContentTypeError()");
	}

	private void displayDownloadError() {
		Logger.logDebug("displaying pdf download error");
		executeJavascript("displayDownloadError()");
	}

	private void setProgressToComplete() {
		Logger.logDebug("setting pdf download progress to 100%");
		executeJavascript("updateProgress(100)");
	}

	private void displayPdfReaderWarning() {
		Logger.logDebug("displaying pdf reader warning");
		executeJavascript("displayPdfReaderWarning()");
	}

	private void displayFileAccessError() {
		Logger.logDebug("displaying file access error");
		executeJavascript("displayFileAccessError()");
	}

	private void resetErrorsAndShowOpenButton() {
		Logger.logDebug("resetting pdf errors");
		executeJavascript("displayOpenButton();hideErrors();");
	}

	private void updateDownloadProgress(int amount) {
		// The amount is spliced straight into the script; for example, 42 runs updateProgress(42);
		// in the page.
		executeJavascript("updateProgress(" + amount + ");");
	}

	@Override
	protected void setupWebView() {
		super.setupWebView();
		AssetManager assetManager = getAssets();

		String pageHtml;
		// The whole asset is read into a string. If it can't be read, the activity closes, because
		// there is no page left to drive the download.
		try (InputStream stream = assetManager.open(OPEN_PDF_HTML_FILE_NAME)) {
			Writer writer = new StringWriter();
			IOUtils.copy(stream, writer);
			writer.flush();
			pageHtml = writer.toString();
		} catch (IOException e) {
			Logger.logDebugException("failed to load html asset", e);
			finish();
			return;
		}

		// The page is loaded as data with empty base and history URLs, so it has no network
		// origin.
		webView.loadDataWithBaseURL("", pageHtml, "text/html", "UTF-8", "");

	}

	private String getPdfPath() {
		// The pdf folder under internal storage is created the first time it is needed.
		File folder = new File(getFilesDir(), "/pdf/");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return Util.combinePaths(folder.getAbsolutePath(), "doc.pdf");
	}

	private void openPdfWithAnotherViewer(String pdfPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri path = null;
		try {
			// The file must lie in a path that this FileProvider authority shares; otherwise
			// getUriForFile throws IllegalArgumentException and the page shows a file access
			// error.
			path = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), new File(pdfPath));
		} catch (IllegalArgumentException e) {
			Logger.logDebugException("Failed to get Uri for file: " + pdfPath, e);
			displayFileAccessError();
			return;
		}
		intent.setDataAndType(path, "application/pdf");
		// This gives the receiving viewer temporary read access to the content URI, which it could
		// not otherwise open.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Any exception is treated as no PDF viewer being installed, and the page shows its reader
		// warning.
		try {
			startActivity(intent);
		} catch (Exception e) {
			// if there is no pdf viewer installed then an exception is thrown and the
			// user only has the option to dismiss the warning displayed
			Logger.logDebugException("there was no 3rd party pdf viewer installed to view this pdf", e);
			displayPdfReaderWarning();
		}
	}

	@Override
	protected WebView getWebView() {
		return webView;
	}

	@Override
	protected Object getJavascriptInterface() {
		// Each call builds a new bridge object.
		return new PdfInterface();
	}

	@Override
	protected String getJavascriptInterfaceName() {
		return PdfInterface.NAME;
	}

}
