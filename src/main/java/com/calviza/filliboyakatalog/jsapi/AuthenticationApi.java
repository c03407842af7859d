/*
 * Bridges the user's sign-in state to JavaScript pages as the "authenticationService" service. On
 * activation it returns the current state as init data and subscribes to the provider's change
 * signal, pushing each later change as an update through every registered mediator; on
 * deactivation it unsubscribes. Calls from JavaScript can ask for the sign-in screen, which opens
 * only for a signed-out user whose current activity is a LibraryActivity.
 */
package com.calviza.filliboyakatalog.jsapi;

import android.app.Activity;

import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is shared, so all mediators register the same service and its mediator set spans
 * every bridge.
 */
@Singleton
public class AuthenticationApi  extends  JsApiService{

    static final String IS_USER_AUTHENTICATED_KEY = "isUserAuthenticated";

    private AuthenticationProvider _authenticationProvider;

    /**
     * Stays null until onActivate first runs, and is replaced on each activation.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate() {

        _authenticationChangedHandler = new Signal.Handler< Boolean>() {
            @Override
            public void onDispatch( Boolean isAuthenticated) {
                JSONObject jsonUpdate = new JSONObject();
                JSONObject jsonData = new JSONObject();

                try {

                    // Builds {"update":{"isUserAuthenticated":true}}; each mediator then adds
                    // "path":"authenticationService" before sending it.
                    jsonData.put(IS_USER_AUTHENTICATED_KEY, isAuthenticated);
                    jsonUpdate.put(UPDATE_KEY, jsonData);

                    sendUpdate(jsonUpdate);

                } catch (JSONException e) {
                    // A JSON failure is logged and that change is dropped.
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };

        // This runs once per active period, because JsApiService.activate calls onActivate only
        // while the service is inactive; onDeactivate removes the handler again.
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        return super.onActivate();
    }

    @Override
    public void onDeactivate() {
        // The next activation adds a handler of its own, so this one must not stay to send twice.
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authenticationChangedHandler);
    }

    /**
     * Unlike updates, the init object carries its own path, because the mediator sends init
     * objects as they are; the null returned on a JSON failure makes the mediator leave this
     * service out of the init message.
     */
    @Override
    protected JSONObject getInitJson() {
       
        JSONObject jsonDataForParams;
        JSONObject jsonForUpdate = null;
        try
        {
            jsonForUpdate = new JSONObject();
            jsonDataForParams = new JSONObject();
            jsonForUpdate.put(PATH_KEY, getName());
            jsonDataForParams.put(IS_USER_AUTHENTICATED_KEY, _authenticationProvider.isAuthenticated());
            jsonForUpdate.put(UPDATE_KEY, jsonDataForParams);
           
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            jsonForUpdate = null;
        }

        return jsonForUpdate;
    }

    @Override
    protected void call(final JsApiAction action) {
        try {
            String methodName = action.data.getString(METHOD_KEY);
            if (methodName.equals("displaySignIn")) {
                if (!_authenticationProvider.isAuthenticated()) {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity)
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((LibraryActivity) currentActivity).showAuthentication();
                            }
                        });
                }
            }
        } catch (JSONException e) {
            // A missing "method" field lands here and is only logged.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
}
