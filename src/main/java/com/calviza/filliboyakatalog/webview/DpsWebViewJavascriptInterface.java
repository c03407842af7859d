/*
 * Lets page JavaScript call two native methods. openInNewWindow routes a URI by its scheme, and
 * jsEvent forwards touch events to a JavascriptEventHandler. navto and goto URIs are posted to the
 * main looper for the NavigationController. file URIs are offered to ExternalIntentHandler as a
 * chain of intents, and any other scheme goes through the analytics-tracking handler together with
 * the overlay id. The application graph fills the injected fields in the constructor, before the
 * handler is checked.
 */
package com.calviza.filliboyakatalog.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.utils.ExternalIntentHandler;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface {
	public static final String JS_NAME = "_adobedps_native_overlay";
	// id of the web overlay, used for analytics
	private String _webOverlayId;

	public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// A null handler is rejected only after injection has already run; webOverlayId is not
		// checked and may be null.
		if (handler == null) {
			throw new IllegalArgumentException("Handler cannot be null.");
		}

		_handler = handler;
		_webOverlayId = webOverlayId;
	}

	@JavascriptInterface
	public void openInNewWindow(final String uri) {
		// Null or empty input returns silently, with nothing logged.
		if (Strings.isNullOrEmpty(uri)) {
			return;
		}
		DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", uri);

		final Uri inUri = Uri.parse(uri);
		// navto and goto schemes are handled by the navigation controller on the main thread.
		if (SCHEME_NAVTO.equalsIgnoreCase(inUri.getScheme())) {
			// WebView calls JavascriptInterface methods on a background thread, so the navigation
			// call is posted to the main looper instead of being made here.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					_navigationController.handleNavToUri(inUri);
				}
			});

		} else if (SCHEME_GOTO.equalsIgnoreCase(inUri.getScheme())) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					_navigationController.handleGoToUri(inUri);
				}
			});
		} else if (SCHEME_FILE.equalsIgnoreCase(inUri.getScheme())) {
			// Local files are opened in Chrome, then the stock browser, then any browsable activity.
			Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
			chromeIntent.setDataAndType(inUri, "multipart/related");
			chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

			Intent browserIntent =  new Intent(Intent.ACTION_VIEW);
			browserIntent.setDataAndType(inUri, "text/html");
			browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

			Intent browsableIntent = new Intent(Intent.ACTION_VIEW);
			browsableIntent.setDataAndType(inUri, "text/html");
			browsableIntent.addCategory(Intent.CATEGORY_BROWSABLE);

			// Short-circuit evaluation stops at the first intent the handler accepts, so Chrome is
			// tried first; the error is logged only when all three intents are refused.
			if (!_externalIntentHandler.handleIntent(chromeIntent) &&
					!_externalIntentHandler.handleIntent(browserIntent) &&
					!_externalIntentHandler.handleIntent(browsableIntent)) {
				DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
			}
		} else if (!_externalIntentHandler.handleUriWithAnalytics(inUri, _webOverlayId, OverlayType.WEBVIEW)) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
		}
	}

	@JavascriptInterface
	public void jsEvent(String type, int contentX, int contentY, boolean consumed) {
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", type, contentX, contentY, consumed);
		// The event is forwarded as it is, on the calling bridge thread, with no post to the main
		// thread.
		_handler.onJSEvent(type, contentX, contentY, consumed);
	}

	// private implementation
	private static final String SCHEME_NAVTO = "navto";
	private static final String SCHEME_GOTO = "goto";
	private static final String SCHEME_FILE = "file";
	@Inject
	NavigationController _navigationController;
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	/**
	 * Set once in the constructor and never null after it returns.
	 */
	private JavascriptEventHandler _handler;
}
