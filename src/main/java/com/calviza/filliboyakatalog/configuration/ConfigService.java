/*
 * Fetches an account's viewer-role endpoints over HTTP and parses the XML reply into a name-to-URL
 * map, all on the calling thread. getViewerRoleEndpoints builds the query, opens the connection
 * through HttpUtils, checks the status and hands the body to a pull-parser loop. Any network,
 * status or parse failure yields null rather than an exception. The only shared state is a
 * volatile flag set after a successful parse, which any thread can read through
 * hasRetrievedEndpoints.
 */
package com.calviza.filliboyakatalog.configuration;

import android.util.Xml;

import com.calviza.filliboyakatalog.configuration.exceptions.ConfigParserException;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.utils.HttpUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Asks the configuration service which endpoints the viewer role of an account uses.
 * <p>
 * Request: GET {configOrigin}/viewerRole?accountId=..&amp;integratorId=..[&amp;ticket=..], sent
 * through HttpUtils (so with its Range header). Empty or null arguments are left out.
 * <p>
 * Response, on a 2xx status: an XML document whose root is viewerRoleResponse, holding one
 * endpoint element per endpoint, its name in the name attribute and its URL as text; other
 * elements are skipped:
 * <pre>
 * &lt;viewerRoleResponse&gt;
 *     &lt;endpoint name="edge"&gt;http://127.0.0.1:18642&lt;/endpoint&gt;
 *     &lt;endpoint name="origin"&gt;http://127.0.0.1:18642&lt;/endpoint&gt;
 *     &lt;endpoint name="entitlement"&gt;http://127.0.0.1:18642&lt;/endpoint&gt;
 *     &lt;endpoint name="external_signin"&gt;http://127.0.0.1:18642&lt;/endpoint&gt;
 * &lt;/viewerRoleResponse&gt;
 * </pre>
 * SettingsService puts each URL in place of the scheme, host and port of the local setting and
 * keeps the local path after the URL's own path, so a service that answers bare roots, as above,
 * leaves the local paths as they are.
 * <p>
 * Once a response has been read, hasRetrievedEndpoints stays true; until then every call asks
 * again.
 */
@Singleton
public class ConfigService {

    /**
     * Joined to configOrigin by plain concatenation, so an origin ending in a slash produces a
     * path starting with two slashes.
     */
    static final String VIEWER_ROLE_PATH = "/viewerRole";
    /**
     * Query parameter names; each one is left out of the request when its value is null or empty.
     */
    static final String ACCOUNT_ID_PARAM = "accountId";
    static final String INTEGRATOR_ID_PARAM = "integratorId";
    static final String TICKET_PARAM = "ticket";

    private static final String VIEWER_ROLE_RESPONSE_TAG = "viewerRoleResponse";
    private static final String ENDPOINT_TAG = "endpoint";
    private static final String NAME_ATTRIBUTE = "name";

    /**
     * The endpoints of the viewer role: endpoint name (external_signin, edge, origin, entitlement)
     * to URL.
     */
    public static class ViewerRoleResponse {
        /**
         * Filled only by parseViewerRoleResponse; a later endpoint with the same name replaces an
         * earlier one, and a root with no named endpoint children gives an empty map.
         */
        public final Map<String, String> endpoints = new HashMap<String, String>();
    }

    private final HttpUtils _httpUtils;
    /**
     * Volatile because it is written on whichever thread ran the request and may be read on
     * another; the shown code only ever moves it from false to true.
     */
    private volatile boolean _hasRetrievedEndpoints = false;

    @Inject
    public ConfigService(HttpUtils httpUtils) {
        _httpUtils = httpUtils;
    }

    /**
     * @return True once a call has read the service's endpoints
     */
    public boolean hasRetrievedEndpoints() {
        return _hasRetrievedEndpoints;
    }

    /**
     * Asks the service on the calling thread.
     *
     * @param configOrigin The service's base URL; null means there is no service to ask
     * @param accountId The account
     * @param integratorId The integrator
     * @param ticket An entitlement ticket to send, or null
     * @return The endpoints, or null if the service could not be asked or did not answer with them
     */
    public ViewerRoleResponse getViewerRoleEndpoints(String configOrigin, String accountId, String integratorId, String ticket) {
        // An absent origin returns before any network work and leaves the retrieved flag
        // unchanged.
        if (configOrigin == null || configOrigin.isEmpty()) {
            return null;
        }

        // With accountId "a", an empty integratorId and a null ticket, the list holds only
        // accountId=a.
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        addIfNotEmpty(queryParams, ACCOUNT_ID_PARAM, accountId);
        addIfNotEmpty(queryParams, INTEGRATOR_ID_PARAM, integratorId);
        addIfNotEmpty(queryParams, TICKET_PARAM, ticket);

        HttpURLConnection connection = _httpUtils.createConnection(configOrigin + VIEWER_ROLE_PATH, queryParams);
        // A null connection returns before the try block, so the finally's disconnect is never
        // reached with null.
        if (connection == null) {
            return null;
        }

        InputStream stream = null;
        try {
            // getResponseCode performs the request; an IOException from it or from reading the
            // body lands in the catch below.
            int statusCode = connection.getResponseCode();
            // A non-2xx status returns without reading the body; the finally block still
            // disconnects.
            if (!HttpUtils.isHttpSuccessful(statusCode)) {
                DpsLog.w(DpsLogCategory.CONFIG, "[Configuration Service] : status %d", statusCode);
                return null;
            }
            stream = connection.getInputStream();
            ViewerRoleResponse response = parseViewerRoleResponse(stream);
            // Set only after a complete parse, so a failed or unreadable reply leaves it false and
            // the next call asks again.
            _hasRetrievedEndpoints = true;
            return response;
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.CONFIG, e, "[Configuration Service] : request failed");
        } catch (ConfigParserException e) {
            DpsLog.w(DpsLogCategory.CONFIG, e, "[Configuration Service] : unreadable response");
        } finally {
            // The stream is still null when the failure came before getInputStream. A close
            // failure is only logged, so disconnect still runs.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    DpsLog.w(DpsLogCategory.CONFIG, e);
                }
            }
            // Runs on every path past the null check, successful returns included, because finally
            // executes after the return value is computed.
            connection.disconnect();
        }
        // Reached only after one of the caught failures; a partly parsed map is never returned.
        return null;
    }

    private ViewerRoleResponse parseViewerRoleResponse(InputStream stream) throws ConfigParserException {
        ViewerRoleResponse response = new ViewerRoleResponse();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, tag names are compared exactly as written, prefixes
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document itself.
            parser.setInput(stream, null);
            // nextTag moves past whitespace and comments to the first tag; require throws if that
            // is not the viewerRoleResponse start tag, and the catch below wraps it.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, VIEWER_ROLE_RESPONSE_TAG);

            // Counts open elements, root included; the root's end tag brings it to 0. Trace: root
            // gives 1, an endpoint is read whole at 1, a foo element raises it to 2, its end tag
            // drops it to 1, and the root end tag drops it to 0.
            int depth = 1;
            while (depth > 0) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    // Only endpoints that are direct children of the root are taken; one nested in
                    // another element is met at depth 2 or more and skipped like any other tag.
                    if (depth == 1 && ENDPOINT_TAG.equals(parser.getName())) {
                        String name = parser.getAttributeValue(null, NAME_ATTRIBUTE);
                        // nextText leaves the parser on the endpoint's end tag.
                        String url = parser.nextText().trim();
                        // An endpoint without a name attribute is read past but not stored.
                        if (name != null) {
                            response.endpoints.put(name, url);
                        }
                    } else {
                        depth++;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    depth--;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    // A body that ends before the root closes counts as unreadable, so a truncated
                    // reply never yields a partial map.
                    throw new ConfigParserException("Unexpected end of the response");
                }
            }
        } catch (XmlPullParserException e) {
            // Parser and stream errors are both wrapped, so the caller has one parse failure type
            // to catch.
            throw new ConfigParserException(e);
        } catch (IOException e) {
            throw new ConfigParserException(e);
        }
        return response;
    }

    /**
     * Treats null and an empty value alike, so an empty argument never appears as a bare name= in
     * the query.
     */
    private static void addIfNotEmpty(List<NameValuePair> params, String name, String value) {
        if (value != null && !value.isEmpty()) {
            params.add(new BasicNameValuePair(name, value));
        }
    }
}
