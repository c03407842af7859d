/*
 * Checks URI text and parsed URIs by their scheme only. Uri.parse accepts almost any text, so a
 * text counts as valid when it has a scheme. The web view check adds the device's network state
 * for http and https.
 */
package com.calviza.filliboyakatalog.utils;

import android.net.Uri;

/**
 * Checks on URIs that links, web views and settings rely on.
 */
public class UriUtils {

    private UriUtils() {
    }

    /**
     * True for a non-empty text that parses into a URI with a scheme.
     */
    public static boolean isUriValid(String uriString) {
        // Surrounding spaces are ignored, so a blank text is invalid rather than parsed.
        if (uriString == null || uriString.trim().isEmpty()) {
            return false;
        }
        // A relative text such as "folio/index.html" has no scheme and fails.
        String scheme = Uri.parse(uriString.trim()).getScheme();
        return scheme != null && !scheme.isEmpty();
    }

    /**
     * True for a valid URI whose scheme is file.
     */
    public static boolean isFileUriValid(String uriString) {
        return isUriValid(uriString) && "file".equalsIgnoreCase(Uri.parse(uriString.trim()).getScheme());
    }

    /**
     * True for an http or https URI.
     */
    public static boolean isHttpUri(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase();
        return scheme.equals("http") || scheme.equals("https");
    }

    /**
     * True if a web view can load the URI now: an http or https URI while the device is online,
     * or a local one (file, content, data, about, javascript).
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        if (isHttpUri(uri)) {
            return networkUtils.isOnline();
        }
        String scheme = uri.getScheme().toLowerCase();
        // Any other scheme, such as mailto or market, gives false whatever the network state.
        return scheme.equals("file") || scheme.equals("content") || scheme.equals("data")
                || scheme.equals("about") || scheme.equals("javascript");
    }
}
