/*
 * Applies the WebView settings every viewer web view needs: DOM storage, web database storage in
 * an app-private directory, and JavaScript. applyViewerConfig is called on a web view before it
 * loads content, and the class itself holds no state.
 */
package com.calviza.filliboyakatalog.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides {@link WebView}-related utilities. Designed to be a singleton.
 */
@Singleton
public class WebViewUtils {

    /**
     * Directory name passed to Context.getDir, which creates or reuses an app-private folder for
     * web database files.
     */
    public static final String WEB_DATABASE_NAME = "webdb";

    @Inject
    public WebViewUtils() {}

    /**
     * Configures the {@link WebView} with reasonable defaults for use in the
     * viewer.
     *
     * @param webView The web view to configure.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void applyViewerConfig(final WebView webView) {

        webView.getSettings().setDomStorageEnabled(true);

        // From KitKat on, setDatabasePath has no effect, so the directory is only created on
        // versions where the path is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat, the web database path has to be set explicitly.
            File webDbDir = webView.getContext().getDir(WEB_DATABASE_NAME, Context.MODE_PRIVATE);
            webView.getSettings().setDatabasePath(webDbDir.getPath());
        }
        webView.getSettings().setDatabaseEnabled(true);
        // Needed for the page scripts and the JavaScript interface that DpsAbstractWebView and
        // DpsWebViewClient add to each view.
        webView.getSettings().setJavaScriptEnabled(true);
    }
}
