/*
 * Parses one action object from the JavaScript bridge into its action verb, dotted path and data
 * object; getDestination picks out the service name the mediator routes on.
 */
package com.calviza.filliboyakatalog.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject obj) throws JSONException {
        this.action = obj.getString("action");
        this.path = obj.getString("path");
        this.data = obj.getJSONObject("data");
    }

    /**
     * Example: path "authenticationService.x" gives "authenticationService"; a path without a dot
     * comes back whole.
     */
    public String getDestination() {
        String[] dest = _pathPattern.split(this.path);
        return dest[0];
    }
}
