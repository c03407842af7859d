package com.calviza.filliboyakatalog.utils;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Utility class containing HTTP functions.
 * This class requires other injected dependencies, such as {@link HttpUrlConnectionFactory}.
 */
@Singleton
public class HttpUtils {

    /** Default connection timeout in milliseconds */
    protected static final int DEFAULT_CONNECT_TIMEOUT = 10000;

    /** Default read timeout in milliseconds for connections created in these methods */
    protected static final int DEFAULT_READ_TIMEOUT= 60000;

    /** HTTP header field name for Content-Type */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /** HTTP header field name for Content-Length */
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    /** HTTP header field name for Last Modified */
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";

    /** HTTP header field name for If-Modified-Since */
    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";


    /** HTTP header field name for Accept */
    public static final String HEADER_ACCEPT = "Accept";

    /** Query delimiter */
    public static final String QUERY_DELIMITER = "?";

    /** HTTP content type used for url encoded content */
    public static final String CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded";

    /** HTTP content type used for xml */
    public static final String CONTENT_TYPE_XML = "application/xml";

    /** HTTP method used for a GET request */
    public static final String GET_METHOD = "GET";

    /** The default post method */
    public static final String POST_METHOD = "POST";
    
    /** Default content type used in createConnection when no content type is passed in */
    private static final String DEFAULT_CONTENT_TYPE = CONTENT_TYPE_URL_ENCODED;
    
    /** Factory to create a {@link HttpURLConnection} for a given URL */
    @Inject HttpUrlConnectionFactory _httpFactory;

    /**
     * @return True if the given HTTP status code indicates the request was successful
     */
    public static boolean isHttpSuccessful(int statusCode) {
        // Covers the whole 2xx range, so 206 partial content counts as success.
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * @return True if the given HTTP status code indicates the request was an error
     */
    public static boolean isHttpError(int statusCode) {
        // Covers both client and server errors: 4xx and 5xx.
        return statusCode >= 400 && statusCode < 600;
    }

    /**
     * Returns true if the response can support range of bytes
     */
    public static boolean canSupportRange(int httpResponseCode) {
        return httpResponseCode == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Injectable constructor
     */
    @Inject
    public HttpUtils() {}

    /**
     * Opens {@link HttpURLConnection}, using the GET method with the specified parameters
     * @param urlString The base URL
     * @param queryParameters Query parameters appended to the URL as the query string.
     * @return {@link HttpURLConnection} connection may be null if URL is invalid or unable
     *         to create connection.
     */
    public HttpURLConnection createConnection(String urlString,
            final List<NameValuePair> queryParameters) {
        return createConnection(urlString, null, queryParameters, GET_METHOD);
    }

    /**
     * @param urlString The base URL
     * @param queryParameters Query parameters used as part of building the query string.
     * @param parameters Parameters sent URL encoded as the body of a POST request,
     * otherwise appended to the query string
     * @param method The method of the request
     * @return {@link HttpURLConnection}, may be null if URL is invalid or unable
     *         to create connection.
     */
    public HttpURLConnection createConnection(String urlString,
            final List<NameValuePair> queryParameters, List<NameValuePair> parameters, String method) {
        long rangeOffset = 0L;
        return createConnection(urlString, queryParameters, parameters, method, rangeOffset);
    }

    /**
     * @param urlString The base URL
     * @param queryParameters Query parameters used as part of building the query string.
     * @param parameters Parameters sent URL encoded as the body of a POST request,
     * otherwise appended to the query string
     * @param method The method of the request
     * @param rangeOffset The range offset to begin the heading from
     * @return {@link HttpURLConnection}, may be null if URL is invalid or unable
     *         to create connection.
     */
    public HttpURLConnection createConnection(String urlString,
            final List<NameValuePair> queryParameters,
            List<NameValuePair> parameters, String method, long rangeOffset) {
        HttpURLConnection conn;
        // The parameters list becomes the encoded body for POST, and also when it is empty or null,
        // in which case the body is "". For other methods it is merged into the query string with
        // no body.
        if (method.equals(POST_METHOD) || parameters == null || parameters.isEmpty()) {
            conn = createConnection(urlString, queryParameters, encodeUrlParameters(parameters), method, rangeOffset);
        } else { // URL encode the parameters and the query parameters
            List<NameValuePair> allQueryParameters = new ArrayList<NameValuePair>();
            allQueryParameters.addAll(parameters);
            if (queryParameters != null) {
                allQueryParameters.addAll(queryParameters);
            }
            // Empty content means the request below sends no body.
            String noExtraInformation = "";
            conn = createConnection(urlString, allQueryParameters, noExtraInformation, method, rangeOffset);
        }
        return conn;
    }

    /**
     * Opens {@link HttpURLConnection} with the given parameters
     * @param urlString The base URL
     * @param queryParameters Query parameters used as part of building the query string.
     * @param content The content for this request.
     * @param method The method of the request.
     * @param rangeOffset The range offset to begin the heading from
     * @return {@link HttpURLConnection}, may be null if URL is invalid or unable
     *         to create connection.
     */
    public HttpURLConnection createConnection(
            String urlString, List<NameValuePair> queryParameters, String content, String method, long rangeOffset) {
        return createConnection(urlString, queryParameters, content, null, DEFAULT_CONTENT_TYPE, method, rangeOffset);
    }

    /**
     * Opens {@link HttpURLConnection} with the given parameters
     * @param urlString The base URL
     * @param queryParameters Query parameters used as part of building the query string.
     * @param content The content for this request.
     * @param headersList The headers to add to this request
     * @param postContentType The contentType of the request. It is only used if there is content.
     * @param method The method of the request.
     * @param rangeOffset The range offset to begin the heading from
     * @return {@link HttpURLConnection}, may be null if URL is invalid or unable
     *         to create connection.
     */
    public HttpURLConnection createConnection(
            String urlString, List<NameValuePair> queryParameters, String content, List<Header> headersList,
            String postContentType, String method, long rangeOffset) {

        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", urlString);
        
        String query = encodeUrlParameters(queryParameters);
        // The "?" is added only when the query is non-empty, so a null or empty list leaves the
        // URL unchanged.
        String path = urlString + (query != null && !query.isEmpty() ? QUERY_DELIMITER + query : "");

        OutputStream outputStream = null;
        HttpURLConnection conn = _httpFactory.createConnection(path);
        if (conn != null) {
            try {
                conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                conn.setReadTimeout(DEFAULT_READ_TIMEOUT);

                conn.setRequestMethod(method);


                // Add headers
                String readBytesRange = "bytes" + "=" + rangeOffset + "-";
                conn.addRequestProperty("Range", readBytesRange);

                if (headersList != null) {
                    for (Header header : headersList) {
                        conn.addRequestProperty(header.getName(), header.getValue());
                    }
                }

                // A request body is written only for non-empty content. The content type falls
                // back to url-encoded when none is given.
                if (!Strings.isNullOrEmpty(content)) {
                    if (Strings.isNullOrEmpty(postContentType)) {
                        postContentType = CONTENT_TYPE_URL_ENCODED;
                    }

                    conn.setDoOutput(true);
                    conn.setRequestProperty(HEADER_CONTENT_TYPE, postContentType);
                    // The length is the byte count in the platform default charset, the same bytes
                    // written below.
                    conn.setRequestProperty(HEADER_CONTENT_LENGTH, "" + Integer.toString(content.getBytes().length));

                    outputStream = conn.getOutputStream();
                    outputStream.write(content.getBytes());
                    outputStream.flush();
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e1) {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    }
                }
            }
        }
        return conn;
    }

    /**
     * Encodes url parameters into a query string.
     * @param params Params to create a query string from
     * @return The query string, or an empty string if params is null
     */
    public String encodeUrlParameters(List<NameValuePair> params) {
        // The parameters are encoded in UTF-8, and a null list gives an empty string, never null.
        return params != null ? URLEncodedUtils.format(params, "utf-8") : "";
    }
}
