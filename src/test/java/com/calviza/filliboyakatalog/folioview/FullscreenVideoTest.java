/*
 * Follows a video overlay from inline playback into the full-screen activity and back. The test
 * registers media info for the overlay's URI so the shadow player can prepare it, taps to play,
 * and opens full screen through the overlay's button. It then builds the started activity by hand
 * from the recorded intent, closes it, and checks that the inline video plays again. playing() is
 * the probe for every step: it reports whether any CustomVideoView under a view is in the PLAYING
 * state.
 */
package com.calviza.filliboyakatalog.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.content.overlays.CustomVideoView;
import com.calviza.filliboyakatalog.content.overlays.FullscreenVideoActivity;
import com.calviza.filliboyakatalog.content.overlays.VideoOverlayView;
import com.calviza.filliboyakatalog.foliomodel.VideoOverlay;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class FullscreenVideoTest extends AppTestCase {

    @Test
    public void videoOverlayGoesFullScreenAndComesBackPlaying() throws Exception {
        FolioActivity reader = openFolio("spring");
        final View window = reader.getWindow().getDecorView();
        get(NavigationController.class).handleNavToUri(Uri.parse("navto://media"));
        waitFor("the media article", () -> findViews(window, VideoOverlayView.class).stream().anyMatch(View::isShown));
        final VideoOverlayView overlay = findViews(window, VideoOverlayView.class).get(0);
        Uri video = ((VideoOverlay) overlay.getData()).uri;
        // ShadowMediaPlayer needs info registered for the exact data source before the player
        // prepares it. The values give a duration of 4000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(reader, video), new ShadowMediaPlayer.MediaInfo(4000, 0));

        // a tap plays the video on the page, a second one shows its controls
        tap(overlay);
        waitFor("the video playing on the page", () -> playing(overlay));
        // The second tap is needed because the full-screen button belongs to the controls that
        // this tap reveals.
        tap(overlay);
        overlay.findViewById(R.id.buttonFullscreen).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The inline video must have stopped once the full-screen activity is started.
        assertFalse(playing(overlay));

        // Robolectric does not launch started activities itself, so the full-screen activity is
        // built from the captured intent and taken through setup().
        ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
        waitFor("the video playing full screen", () -> playing(fullscreen.get().getWindow().getDecorView()));
        // its full-screen button closes it, and the video plays on in the page
        fullscreen.get().findViewById(R.id.buttonFullscreen).performClick();
        assertTrue(fullscreen.get().isFinishing());
        // The inline overlay is expected to play again only after the full-screen activity goes
        // through pause, stop and destroy.
        fullscreen.pause().stop().destroy();
        waitFor("the video playing on the page again", () -> playing(overlay));
    }

    private static boolean playing(View view) {
        // It searches the whole subtree, so it works on an overlay and on an activity's decor view
        // alike.
        return findViews(view, CustomVideoView.class).stream().anyMatch(video -> video.getState() == CustomVideoView.State.PLAYING);
    }
}
