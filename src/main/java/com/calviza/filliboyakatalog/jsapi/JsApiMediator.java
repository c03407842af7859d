package com.calviza.filliboyakatalog.jsapi;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.utils.Version;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One mediator per WebView. It relays JSON messages between the page's JS bridge and the
 * registered services.
 */
public class JsApiMediator {
    // The name under which this class is exposed to JS in the WebView; JS
    // uses this name to invoke methods directly on this class.
    public static final String JS_NAME = "_adobedps_native_bridge";

    // Message length above which a message would have to be split into chunks.
    public static int MESSAGE_CHUNK_SIZE = 1048576;

    // A bridge location is a JavaScript member path such as "a.b.c".
    private static final Pattern BRIDGE_LOCATION_PATTERN =
            Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");

    // The Services
    @Inject AuthenticationApi _authenticationApi;

    // Utility
    @Inject ThreadUtils _threadUtils;

    /**
     * Keys are service names and must equal the first path segment of incoming actions.
     */
    private Map<String, JsApiService> _services = new HashMap<>();

    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    private Boolean _canSendPartialInput = null;
    private WebView _webView = null;

    // This handles all of the incoming messages from the JavaScript, it waits until
    // the JS broadcasts the LibraryAPIReady message before initializing the
    // services. After that it processes all of the incoming actions and passes each
    // one off to the service named by its destination.

    @JavascriptInterface
    public void out(String data) {
        // Elements are handled in order. A malformed element throws, so the ones before it stay
        // applied and the ones after it are skipped.
        try {
            Object obj = new JSONTokener(data).nextValue();
            if (obj instanceof JSONArray) {
                JSONArray dataArr = (JSONArray) obj;
                for (int i = 0; i < dataArr.length(); i++) {
                    processJson(dataArr.getJSONObject(i));
                }
            } else if (obj instanceof JSONObject) {
                processJson((JSONObject)obj);
            }
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", data);
        }
    }

    public JsApiMediator(WebView webView) {
        _webView = webView;

        // Inject all of the dependencies
        MainApplication mainApplication = MainApplication.getApplication();
        // Injection must happen before registration, because _authenticationApi is null until
        // then.
        mainApplication.getApplicationGraph().inject(this);

        _services.put(_authenticationApi.getName(), _authenticationApi);

        // The services let go of this mediator, and so of its WebView, once the WebView leaves its
        // window, as it does when its screen is destroyed.
        _webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                deactivateServices();
            }
        });
    }

    public void sendJsonUpdate(JSONObject jsonData, String path) {
        try {
            // The caller's object is modified: the path is written into it, so an object sent
            // through several mediators gets its "path" overwritten each time.
            jsonData.put("path", path);
            JSONArray data = new JSONArray();
            data.put(jsonData);
            // The update is wrapped in a one-element array because the JS input method receives
            // arrays.
            sendToBridge(data, "_update");
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
        }
    }

    private void initializeServices() {
        JSONArray data = new JSONArray();

        // Activating a service adds this mediator to its set. Services whose init JSON is null are
        // left out of the batch.
        for (JsApiService service : _services.values()) {
            JSONObject obj = service.activate(this);
            if (obj != null) {
                data.put(obj);
            }
        }

        sendToBridge(data, "_initialize");
    }

    private void deactivateServices() {
        for (JsApiService service : _services.values()) {
            service.deactivate(this);
        }
    }

    private void processJson(JSONObject actionObject) throws JSONException {
        JSONObject data = actionObject.getJSONObject("event");
        String type = data.getString("type");
        if (type.equals("BridgeInitialized")) {
            String bridgeLocation = data.getString("bridgeLocation");
            // The location is spliced unquoted into script text, so only a dotted identifier path
            // is accepted. Otherwise the previous location is kept.
            if (BRIDGE_LOCATION_PATTERN.matcher(bridgeLocation).matches()) {
                _bridgeLocation = bridgeLocation;
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Invalid bridge location: %s", bridgeLocation);
            }
        } else if (type.equals("LibraryAPIReady")) {
            // sendToBridge reads _apiVersion through canSendPartialInput, so sends rely on this
            // being set here first.
            _apiVersion = Version.fromString(data.getString("version"));
            _apiId = data.getString("id");

            DpsLog.v(DpsLogCategory.JS_BRIDGE, "LibraryAPIReady: version: %s id: %s", _apiVersion, _apiId);

            // Init the current services
            initializeServices();
        } else if (type.equals("LibraryAPIActions")) {
            JSONArray actions = data.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {
                JsApiAction action = new JsApiAction(actions.getJSONObject(i));
                // Actions whose destination names no registered service are ignored.
                if (_services.containsKey(action.getDestination())) {
                    _services.get(action.getDestination()).processAction(action);
                }
            }
        }
    }

    private boolean canSendPartialInput() {
        // The result is cached after the first call. Only versions above 1.0 qualify: 1.1 gives
        // true and 1.0 gives false.
        if (_canSendPartialInput == null)
            _canSendPartialInput = (_apiVersion.compareTo(new Version(1, 0)) > 0);
        return _canSendPartialInput;
    }

    private void sendToBridge(JSONArray data, String method) {
        final String messageString = data.toString();

        if (canSendPartialInput()) {
            if (messageString.length() > MESSAGE_CHUNK_SIZE) {
            }
        }

        // loadUrl must run on the UI thread, and callers such as out() run on the WebView's JS
        // thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, this produces javascript:a.b.input([{...}],'_update'). The JSON
                // text serves directly as a JS literal.
                _webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')", _bridgeLocation, messageString, method));
            }
        });
    }
}
