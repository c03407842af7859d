/*
 * Base for services exposed to JavaScript through one or more mediators. A service tracks the
 * mediators that activated it and stays active while any remain; subclasses supply a name, init
 * data and handlers for "add" and "call" actions, and push updates to every tracked mediator.
 */
package com.calviza.filliboyakatalog.jsapi;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public abstract class JsApiService {
    protected static final String PATH_KEY = "path";
    protected static final String UPDATE_KEY = "update";
    protected static final String METHOD_KEY = "method";

    protected boolean _active = false;
    protected Set<JsApiMediator> _mediators = new HashSet<>();

    public abstract String getName();

    protected abstract JSONObject getInitJson();

    public JSONObject onActivate() {
        return getInitJson();
    }

    public void onDeactivate() {

    }

    /**
     * Only the first mediator triggers onActivate, so subscriptions are set up once; later ones
     * just get a fresh init snapshot. Adding the same mediator twice leaves one entry.
     */
    public JSONObject activate(JsApiMediator mediator) {
        _mediators.add(mediator);

        JSONObject init;
        if (!_active) {
            _active = true;
            init = onActivate();
        } else {
            init = getInitJson();
        }
        return init;
    }

    /**
     * onDeactivate runs whenever the set is empty after the removal.
     */
    public void deactivate(JsApiMediator mediator) {
        _mediators.remove(mediator);
        if (_mediators.isEmpty()) {
            _active = false;
            onDeactivate();
        }
    }

    public void processAction(JsApiAction action) {
        if (action.action.equals("add")) {
            add(action);
        } else if (action.action.equals("call")) {
            call(action);
        } else {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
        }
    }

    protected void add(JsApiAction action) {
    }

    protected void call(JsApiAction action) {
    }

    protected void sendUpdate(JSONObject json) {
        sendUpdate(json, null);
    }

    /**
     * Example: subPath "state" on authenticationService gives path "authenticationService.state";
     * null or empty keeps the bare name. Nothing is sent while inactive.
     */
    protected void sendUpdate(JSONObject json, String subPath) {
        if (_active) {
            String path = getName();

            if (!Strings.isNullOrEmpty(subPath)) {
                path = path + "." + subPath;
            }

            for (JsApiMediator mediator : _mediators)
                mediator.sendJsonUpdate(json, path);
        }
    }
}
