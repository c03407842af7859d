/*
 * Opens the sample folio, waits until the cover article's page and logo are drawn, and swipes to
 * the next article. It also holds two helpers used by the other reader tests. shownColor renders a
 * view into a bitmap and reads its middle pixel. swipeLeft sends a synthetic drag across the
 * window and runs the looper so that the page turn settles.
 */
package com.calviza.filliboyakatalog.folioview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.content.AssetView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadFolioTest extends AppTestCase {

    @Test
    public void readerShowsTheFirstArticleThenTheNextOneOnASwipe() throws Exception {
        final View window = openFolio("spring").getWindow().getDecorView();
        // The cover's page comes first in tree order and its overlay second, which is why indexes
        // 0 and 1 are used.
        final List<AssetView> assets = findViews(window, AssetView.class);
        // the cover article: its page (cover.png, green), then its image overlay (logo.png, yellow)
        waitFor("the cover's page and logo", () -> shownColor(assets.get(0)) == 0xff43a047 && shownColor(assets.get(1)) == 0xfffdd835);

        // a swipe to the left turns to the next article, the gallery, and shows its first page (page1.png, blue)
        swipeLeft(window);
        // The views are searched again after the swipe, because the gallery's views may not be in
        // the earlier list.
        waitFor("the gallery's first page", () -> findViews(window, AssetView.class).stream().anyMatch(view -> shownColor(view) == 0xff1e88e5));
    }

    /** The colour that a view draws in its middle, if that is on the screen and the view is shown; else 0. */
    static int shownColor(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Only the horizontal middle is checked, so a view moved off either side returns 0 even
        // when it is attached and visible.
        int middle = at[0] + view.getWidth() / 2;
        if (!view.isShown() || middle < 0 || middle >= view.getRootView().getWidth()) {
            return 0;
        }
        // Drawing into a new bitmap of the view's own size puts its middle at width/2 and
        // height/2, whatever its place on the screen.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static void swipeLeft(View window) {
        long time = SystemClock.uptimeMillis();
        int y = window.getHeight() / 2;
        // The drag starts 20 px in from the right edge. Four moves of 60 px, 40 ms apart, reach
        // width-260 at 160 ms, and the up comes at 200 ms at the same x. That makes a 240 px drag
        // to the left.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, window.getWidth() - 20, y, 0));
        for (int i = 1; i <= 4; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(time, time + 40 * i, MotionEvent.ACTION_MOVE, window.getWidth() - 20 - i * 60, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, window.getWidth() - 260, y, 0));
        // One second of looper time lets the page turn and the next article's callbacks run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
