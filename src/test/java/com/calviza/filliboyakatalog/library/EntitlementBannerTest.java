/*
 * Robolectric tests of the entitlement banner's web page and the JsApiMediator bridge between it
 * and the app. The Robolectric web view runs no script, so the tests feed the page's messages to
 * bridge.out themselves. They read what the bridge sends back as javascript: URLs loaded into the
 * view. ready() sends the two handshake events in order, and only after it does the bridge deliver
 * the '_initialize' state. The second test checks that the banner of a destroyed screen keeps its
 * last URL when sign-in changes. A new bridge gets the initial state, then one update.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.jsapi.JsApiMediator;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class EntitlementBannerTest extends AppTestCase {

    @Test
    public void theBannerPageGetsTheSignInStateAndCanAskForTheSignInDialog() throws Exception {
        LibraryActivity activity = startLibrary();
        EntitlementBannerView banner = (EntitlementBannerView) activity.findViewById(R.id.entitlement_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // as banner/index.html talks to the bridge, which Robolectric's web view does not run
        JsApiMediator bridge = (JsApiMediator) shadowOf(banner).getJavascriptInterface(JsApiMediator.JS_NAME);
        // Until this handshake the bridge has sent nothing, so the last loaded URL below is the
        // first message of the page.
        ready(bridge);
        assertEquals("javascript:libraryBridge.input([{\"path\":\"authenticationService\",\"update\":"
                + "{\"isUserAuthenticated\":false}}],'_initialize')", shadowOf(banner).getLastLoadedUrl());

        // The page asks the authentication service to call displaySignIn; idling the main looper
        // runs that request, after which the sign-in dialog fragment can be found by its tag.
        bridge.out("[{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\","
                + "\"path\":\"authenticationService\",\"data\":{\"method\":\"displaySignIn\"}}]}}]");
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));
    }

    @Test
    public void aDestroyedScreensBannerGetsNoMoreUpdatesAndTheNextPageGetsEachOnce() throws Exception {
        ActivityController<LibraryActivity> first = Robolectric.buildActivity(LibraryActivity.class).setup();
        final LibraryModel model = get(LibraryModel.class);
        // Polls until the model has no state-changing operation before the banner is handshaken.
        waitFor("the library update", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return model.getCurrentStateChangingOperation() == null;
            }
        });
        EntitlementBannerView banner = (EntitlementBannerView) first.get().findViewById(R.id.entitlement_banner);
        ready((JsApiMediator) shadowOf(banner).getJavascriptInterface(JsApiMediator.JS_NAME));
        // Kept so that, after this screen is destroyed, the banner can be shown to have loaded
        // nothing more.
        String initialized = shadowOf(banner).getLastLoadedUrl();
        first.pause().stop().destroy();

        LibraryActivity second = startLibrary();
        final List<String> loaded = new ArrayList<String>();
        // Records each URL instead of loading it, so the list holds every message this bridge
        // sends, in order.
        WebView page = new WebView(second) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        ready(new JsApiMediator(page));
        ((SignalFactory.SignalImpl<Boolean>) get(EntitlementService.class).getAuthenticationChangedSignal()).dispatch(true);
        ShadowLooper.idleMainLooper();
        assertEquals(initialized, shadowOf(banner).getLastLoadedUrl());
        // Exactly two entries, so the page got the initial state once and the change once. The
        // update JSON lists "update" before "path", unlike the initial one.
        assertEquals(Arrays.asList("javascript:libraryBridge.input([{\"path\":\"authenticationService\",\"update\":"
                + "{\"isUserAuthenticated\":false}}],'_initialize')", "javascript:libraryBridge.input([{\"update\":"
                + "{\"isUserAuthenticated\":true},\"path\":\"authenticationService\"}],'_update')"), loaded);
    }

    private static void ready(JsApiMediator bridge) {
        // The page announces its bridge location and then that its API is ready; idling lets the
        // bridge answer both.
        bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"libraryBridge\"}}]");
        bridge.out("[{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.0\",\"id\":\"banner\"}}]");
        ShadowLooper.idleMainLooper();
    }
}
