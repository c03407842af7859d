// Stand-in for the analytics SDK's measurement object (com.adobe.adms.measurement), which the
// analytics tracker (analytics.CustomAppMeasurement) reports through. It only keeps what it is
// handed: the current variables, and one record per track or trackLink call, which a test reads
// with getHits(). It sends nothing anywhere.
package com.adobe.adms.measurement;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {

    /** Key of a hit record that says which call made it: "track", "trackLink" or "media". */
    public static final String HIT_TYPE = "hitType";

    private static ADMS_Measurement _sharedInstance = null;

    private final Context _context;
    private final Map<String, Object> _variables = new HashMap<String, Object>();
    private final List<Map<String, Object>> _hits = new ArrayList<Map<String, Object>>();
    private Context _activityContext = null;

    private ADMS_Measurement(Context context) {
        _context = context;
    }

    /**
     * One instance per application: a new application (as in each test) gets a new, empty
     * instance.
     */
    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (_sharedInstance == null || _sharedInstance._context != appContext) {
            _sharedInstance = new ADMS_Measurement(appContext);
        }
        return _sharedInstance;
    }

    /**
     * @return The instance last handed out, or null before the first sharedInstance(Context)
     */
    public static synchronized ADMS_Measurement sharedInstance() {
        return _sharedInstance;
    }

    public synchronized void configureMeasurement(String reportSuiteIds, String trackingServer) {
        setVariable("reportSuiteIDs", reportSuiteIds);
        setVariable("trackingServer", trackingServer);
    }

    public synchronized void setCharSet(String charSet) {
        setVariable("charSet", charSet);
    }

    public synchronized void setCurrencyCode(String currencyCode) {
        setVariable("currencyCode", currencyCode);
    }

    public synchronized void setOfflineTrackingEnabled(boolean enabled) {
        setVariable("offlineTrackingEnabled", enabled);
    }

    public synchronized void setVisitorID(String visitorId) {
        setVariable("visitorID", visitorId);
    }

    public synchronized void setEvents(String events) {
        setVariable("events", events);
    }

    public synchronized void setProducts(String products) {
        setVariable("products", products);
    }

    public synchronized void setAppState(String appState) {
        setVariable("appState", appState);
    }

    public synchronized void setEvar(int id, String value) {
        setVariable("eVar" + id, value);
    }

    public synchronized void setProp(int id, String value) {
        setVariable("prop" + id, value);
    }

    /**
     * Lifecycle: the activity whose hits are being measured, until stopActivity.
     */
    public synchronized void startActivity(Context activity) {
        _activityContext = activity;
    }

    public synchronized void stopActivity() {
        _activityContext = null;
    }

    public synchronized Context getActivity() {
        return _activityContext;
    }

    /**
     * Records a page-view hit with every current variable.
     */
    public synchronized void track() {
        Map<String, Object> hit = new HashMap<String, Object>(_variables);
        hit.put(HIT_TYPE, "track");
        _hits.add(hit);
    }

    /**
     * Records a link hit with every current variable, the link's URL, type and name, and the
     * given context data and variables, which override the current ones for this hit only.
     */
    public synchronized void trackLink(String linkUrl, String linkType, String linkName,
            Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        Map<String, Object> hit = new HashMap<String, Object>(_variables);
        if (variables != null) {
            hit.putAll(variables);
        }
        if (contextData != null) {
            hit.putAll(contextData);
        }
        putIfNotNull(hit, "linkURL", linkUrl);
        putIfNotNull(hit, "linkType", linkType);
        putIfNotNull(hit, "linkName", linkName);
        hit.put(HIT_TYPE, "trackLink");
        _hits.add(hit);
    }

    /**
     * @return A snapshot of the current variables (name to value)
     */
    public synchronized Map<String, Object> getVariables() {
        return new HashMap<String, Object>(_variables);
    }

    /**
     * Adds a hit recorded by the media measurement.
     */
    public synchronized void addHit(Map<String, Object> hit) {
        _hits.add(new HashMap<String, Object>(hit));
    }

    /**
     * @return Every hit recorded so far, oldest first
     */
    public synchronized List<Map<String, Object>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, Object>>(_hits));
    }

    private void setVariable(String name, Object value) {
        if (value == null) {
            _variables.remove(name);
        } else {
            _variables.put(name, value);
        }
    }

    private static void putIfNotNull(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }
}
