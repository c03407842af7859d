/*
 * Covers the reader's two web surfaces, the HTML story article and the media article's web
 * overlay, and the script bridge they share. Robolectric's WebView runs no pages, so the test
 * plays the engine itself: it calls the view's WebViewClient page callbacks and checks the
 * javascript: URLs they load. It then calls the bridge object registered under
 * DpsWebViewJavascriptInterface.JS_NAME directly, as page script would. Link calls are checked
 * through the folio's focus and the started activities, and tap events through the HUD's
 * visibility.
 */
package com.calviza.filliboyakatalog.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.content.HtmlAssetView;
import com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.webview.DpsWebViewJavascriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class WebContentTest extends AppTestCase {

    @Test
    public void htmlArticleAndWebOverlayLoadWithTheBridgeAndHandItTheirLinksAndTaps() throws Exception {
        FolioActivity reader = openFolio("spring");
        final View window = reader.getWindow().getDecorView();
        NavigationController navigation = get(NavigationController.class);

        // the HTML article loads its page; the engine's start and end of the page inject the bridge scripts
        navigation.handleNavToUri(Uri.parse("navto://story"));
        waitFor("the HTML article", () -> findViews(window, HtmlAssetView.class).stream().anyMatch(web -> loaded(web, "/story.html")));
        HtmlAssetView story = findViews(window, HtmlAssetView.class).get(0);
        // The page URL is kept here because the injections below replace the shadow's last loaded
        // URL with javascript: URLs.
        String page = shadowOf(story).getLastLoadedUrl();
        WebViewClient engine = shadowOf(story).getWebViewClient();
        // Calling onPageStarted directly runs the client's start-of-page code, which loads a
        // javascript: URL that carries jsEvent.
        engine.onPageStarted(story, page, null);
        assertTrue(shadowOf(story).getLastLoadedUrl().startsWith("javascript:") && loaded(story, "jsEvent"));
        // The finish callback likewise injects the script that defines openInNewWindow.
        engine.onPageFinished(story, page);
        assertTrue(loaded(story, "openInNewWindow"));
        assertTrue(story.isShown());

        // its link to the cover, which the new-windows script hands on
        bridge(story).openInNewWindow("navto://cover");
        // The navigation is handled through the main looper, so the looper is idled before the
        // focus is read. Index 0 is the cover.
        ShadowLooper.idleMainLooper();
        assertEquals(0, get(FolioViewModel.class).getCurrentFolio().getScrollPosition().getFocusIndex());

        // the web overlay of the media article: an http link opens the browser
        navigation.handleNavToUri(Uri.parse("navto://media"));
        waitFor("the web overlay", () -> findViews(window, WebOverlayView.class).stream().anyMatch(web -> loaded(web, "/web/panel.html")));
        WebOverlayView panel = findViews(window, WebOverlayView.class).get(0);
        Uri link = Uri.parse("http://127.0.0.1:18642/learnmore");
        ButtonActionsTest.addBrowser(reader, link);
        bridge(panel).openInNewWindow(link.toString());
        // With the browser registered, an http link leaves the reader as a view intent for that
        // URI.
        assertEquals(link, shadowOf(reader).getNextStartedActivity().getData());

        // a tap in the panel that its page does not take goes on to the reader at the same point, which shows or
        // hides the HUD there (the web view has no size under Robolectric, so the reader gets the tap itself too)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        touch(panel, MotionEvent.ACTION_DOWN);
        touch(panel, MotionEvent.ACTION_UP);
        // Posted tap handling gets 400 ms of looper time before the HUD is checked.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(reader.getActionBar().isShowing());
        // Script-side mouse events at a point in the panel count as a second tap, which hides the
        // HUD again.
        bridge(panel).jsEvent("mousedown", 10, 10, false);
        bridge(panel).jsEvent("mouseup", 10, 10, false);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(reader.getActionBar().isShowing());
    }

    /** A touch in the middle of the panel, handed to it as the window would (the web view has no frame of its own here). */
    private static void touch(View panel, int action) {
        // The tap point is built from the panel's layout margins and size, scaled by the folio's
        // anchor scale and offset from the page's screen position. For example, a left margin of
        // 100 at scale 1.5 lies 150 px right of the page's left edge.
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        float scale = get(FolioViewModel.class).getCurrentFolioAnchorScale();
        int[] page = new int[2];
        ((View) panel.getParent()).getLocationOnScreen(page);
        float left = page[0] + frame.leftMargin * scale;
        float top = page[1] + frame.topMargin * scale;
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, action, left + frame.width * scale / 2, top + frame.height * scale / 2, 0);
        // offsetLocation moves the event into the panel's own coordinates, because
        // dispatchTouchEvent is called on the panel directly and not through its parent. The panel
        // therefore sees the point (width*scale/2, height*scale/2).
        event.offsetLocation(-left, -top);
        panel.dispatchTouchEvent(event);
    }

    private static boolean loaded(WebView web, String part) {
        // String.valueOf turns a missing URL into text, so a view that has loaded nothing gives
        // false instead of throwing.
        return String.valueOf(shadowOf(web).getLastLoadedUrl()).contains(part);
    }

    private static DpsWebViewJavascriptInterface bridge(WebView web) {
        // The object returned is the one the reader registered, so calls on it run the app's own
        // bridge handlers.
        return (DpsWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface(DpsWebViewJavascriptInterface.JS_NAME);
    }
}
