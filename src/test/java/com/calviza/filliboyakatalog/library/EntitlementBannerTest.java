/*
 * Drives the entitlement banner's JavaScript bridge by hand. The test calls the bridge's out
 * method with the JSON events the banner page would send, idles the main looper so the replies
 * run, and reads the last URL the view loaded. The first exchange sets up the bridge and expects
 * the sign-in state to be pushed in. The second sends a call action and expects the sign-in dialog
 * fragment to be added.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.jsapi.JsApiMediator;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class EntitlementBannerTest extends AppTestCase {

    @Test
    public void theBannerPageGetsTheSignInStateAndCanAskForTheSignInDialog() throws Exception {
        LibraryActivity activity = startLibrary();
        EntitlementBannerView banner = (EntitlementBannerView) activity.findViewById(R.id.entitlement_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // as banner/index.html talks to the bridge, which Robolectric's web view does not run
        JsApiMediator bridge = (JsApiMediator) shadowOf(banner).getJavascriptInterface(JsApiMediator.JS_NAME);
        // The bridgeLocation given here, libraryBridge, is the object that the later javascript:
        // URL calls into.
        bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"libraryBridge\"}}]");
        bridge.out("[{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.0\",\"id\":\"banner\"}}]");
        // Idling runs the work posted to the main looper; without it the reply URL would not have
        // been loaded yet.
        ShadowLooper.idleMainLooper();
        // With no account signed in at start, the first update carries isUserAuthenticated false
        // and is tagged '_initialize'.
        assertEquals("javascript:libraryBridge.input([{\"path\":\"authenticationService\",\"update\":"
                + "{\"isUserAuthenticated\":false}}],'_initialize')", shadowOf(banner).getLastLoadedUrl());

        bridge.out("[{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\","
                + "\"path\":\"authenticationService\",\"data\":{\"method\":\"displaySignIn\"}}]}}]");
        ShadowLooper.idleMainLooper();
        // The displaySignIn call is handled by adding the sign-in dialog under AUTH_DIALOG_TAG.
        assertNotNull(activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));
    }
}
