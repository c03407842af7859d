/*
 * Ties each loaded page to the viewer. It blocks navigation to URIs that cannot be resolved. It
 * injects a bundled event bridge script when a page starts and a new-windows script when it
 * finishes, then tells the DpsAbstractWebView to show itself. The blank reset page is skipped at
 * both points, so unloading runs no injected scripts and does not reveal the view. Scripts are
 * read from app assets and run through javascript: URLs.
 */
package com.calviza.filliboyakatalog.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

/**
 * Defines a custom {@link WebViewClient} for use in the DPS View.
 */
public class DpsWebViewClient extends WebViewClient {

    /**
     * Paths are relative to the app's assets folder and opened with AssetManager.open.
     */
    private static final String EVENT_BRIDGE_JS_LOCATION = "webview/adobe_event_bridge.js";
    private static final String NEW_WINDOWS_JS_LOCATION = "webview/adobedps_new_windows.js";


    /**
     * Package-private so the adapter in this package can assign it.
     */
    @Inject NetworkUtils _networkUtils;

    /**
     * Constructs a new client.
     */
    public DpsWebViewClient() {
        ((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    /**
     * Returning true cancels navigation, hence the negation: resolvable URIs load and others are
     * dropped with no error shown.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        // Block loading of URIs that cannot be resolved.
        return !UriUtils.isResolvableUri(Uri.parse(url), _networkUtils);
    }

    @Override
    public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
        // Do not inject javascript into the reset page.
        if (!url.equals(DpsAbstractWebView.RESET_URL)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            // Inject the JavaScript used to generate touch events into the
            // resultant WebPage early in the onPageStarted phase to ensure
            // that it has been placed in as early a state as possible.
            injectJavascriptAsset(webView, EVENT_BRIDGE_JS_LOCATION);
        }
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
        // The cast requires this client to be attached only to a DpsAbstractWebView; any other
        // WebView throws ClassCastException on its first non-reset page.
        if (!url.equals(DpsAbstractWebView.RESET_URL)) {
            injectJavascriptAsset(webView, NEW_WINDOWS_JS_LOCATION);

            ((DpsAbstractWebView) webView).onPageFinished();
        }
    }

    /**
     * Injects a JavaScript file into a webView.
     * @param webView webView to inject into
     * @param location location of JavaScript file.
     */
    private void injectJavascriptAsset(final WebView webView, final String location) {
        // The Closer closes the asset stream in the finally block even when opening or reading
        // fails.
        final Closer closer = Closer.create();

        try {
            final InputStream assetIs = closer.register(webView.getContext().getAssets().open(location));
            // The whole file is read as UTF-8 into one string and run as a javascript: URL, so its
            // top-level code runs in the current page. An IOException skips injection and is
            // logged, and the page load continues.
            webView.loadUrl("javascript:" + CharStreams.toString(new InputStreamReader(assetIs, Charsets.UTF_8)));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot inject %s", location);
        } finally {
            try {
                // Close errors are ignored because the script has already been sent or the failure
                // already logged.
                closer.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Debug hook for evaluating a script in a webView; does nothing.
     * @param webView webView to inject into.
     * @param script script to inject.
     */
    @SuppressWarnings("unused")
    private void injectDebugScript(final WebView webView, final String script) {}
}
