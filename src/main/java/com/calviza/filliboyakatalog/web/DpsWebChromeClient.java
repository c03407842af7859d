/*
 * Sends a WebView's console output, alert dialogs and storage-quota requests to the app log
 * instead of any on-screen handling. Console messages are mapped by severity to the error, info,
 * warning or debug log calls. Alerts are logged under the JS bridge category and confirmed at
 * once. Database quota requests are answered by growing the quota. The class keeps no state of its
 * own.
 */
package com.calviza.filliboyakatalog.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

/**
 * Custom {@link WebChromeClient} which enables base WebView debugging behavior
 * for the internal web view components. Helps us get log messages to LogCat
 * and the like. Note: Alerts are only logged in this client.
 */
public class DpsWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // Only ERROR, LOG and WARNING get their own log level; TIP, DEBUG and any other level fall
        // through to the debug branch. Each entry prints the text, then the source and line, e.g.
        // "x is undefined\n    at page.js:12".
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        return true; // Ignore the message - we are logging it anyways.
    }

    @Override
    public boolean onJsAlert(final WebView view, final String url, final String message,
            final JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        // Confirming the JsResult lets the page's blocking alert() call return, and returning true
        // tells WebView that no dialog should be shown.
        result.confirm();
        return true;
    }

    /**
     * The new quota depends only on the estimated size, e.g. an estimate of 3 MB yields 6 MB,
     * whatever the current or total quota passed in.
     */
    @Override
    public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
            final long quota, final long estimatedDatabaseSize, final long totalQuota,
            final WebStorage.QuotaUpdater quotaUpdater) {
        // Raise the quota to twice the estimated size.
        quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }
}
