/*
 * Turns a URL string into an unconnected HttpURLConnection. On any failure it logs the problem and
 * returns null instead of throwing, so every caller must check for null.
 */
package com.calviza.filliboyakatalog.net;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the HTTP connections of every request that HttpUtils makes. The connection is not
 * connected yet, so the caller can still set its method, timeouts and headers.
 */
@Singleton
public class HttpUrlConnectionFactory {

    @Inject
    public HttpUrlConnectionFactory() {
    }

    /**
     * @param url The full URL, query included
     * @return The connection, or null if the URL is malformed, is not an http or https URL, or
     *         cannot be opened
     */
    public HttpURLConnection createConnection(String url) {
        try {
            // A malformed URL raises MalformedURLException, an IOException, which the catch below
            // handles. openConnection does not connect yet.
            URLConnection connection = new URL(url).openConnection();
            // URLs such as file: or ftp: open other connection types, which are refused here.
            if (connection instanceof HttpURLConnection) {
                return (HttpURLConnection) connection;
            }
            DpsLog.e(DpsLogCategory.NETWORK, "Not an HTTP URL: %s", url);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Unable to open a connection to %s", url);
        }
        // This is reached after either logged failure.
        return null;
    }
}
