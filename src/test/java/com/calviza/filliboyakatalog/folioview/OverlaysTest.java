/*
 * Checks that each overlay type in the sample folio is built and drawn. The first test moves with
 * navto links to the gallery's two pages and to the media article. It waits until each overlay
 * class shows its expected middle colour, or, for video and web, is shown or has loaded its page.
 * The second test rewrites the gallery manifest on disk before opening the folio, so that its
 * image sequence has a single frame. colors() maps every view of a type through
 * ReadFolioTest.shownColor, so hidden or off-screen views add a 0.
 */
package com.calviza.filliboyakatalog.folioview;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.content.overlays.ButtonOverlayView;
import com.calviza.filliboyakatalog.content.overlays.ImagePanOverlayView;
import com.calviza.filliboyakatalog.content.overlays.ImageSequenceOverlayView;
import com.calviza.filliboyakatalog.content.overlays.MultiStateOverlayView;
import com.calviza.filliboyakatalog.content.overlays.ScrollableFrameOverlayView;
import com.calviza.filliboyakatalog.content.overlays.VideoOverlayView;
import com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysTest extends AppTestCase {

    @Test
    public void eachOverlayTypeOfTheSampleFolioIsBuiltAndShows() throws Exception {
        final View window = openFolio("spring").getWindow().getDecorView();
        NavigationController navigation = get(NavigationController.class);

        // the gallery's first page: a slideshow on its first slide, two buttons, an image sequence
        navigation.handleNavToUri(Uri.parse("navto://gallery"));
        // All conditions sit in one wait because the overlays load separately. The image sequence
        // may be on any of its three frames, so any of their colours counts.
        waitFor("the gallery's first page overlays", () -> colors(window, MultiStateOverlayView.class).contains(0xffe53935)
                && colors(window, ButtonOverlayView.class).containsAll(Arrays.asList(0xfffb8c00, 0xff00897b))
                && colors(window, ImageSequenceOverlayView.class).stream().anyMatch(c -> Arrays.asList(0xfff06292, 0xffba68c8, 0xff4dd0e1).contains(c)));
        // its second page: an image pan and a scrollable frame
        navigation.handleNavToUri(Uri.parse("navto://gallery#1"));
        waitFor("the gallery's second page overlays", () -> colors(window, ImagePanOverlayView.class).contains(0xffa1887f)
                && colors(window, ScrollableFrameOverlayView.class).contains(0xff90a4ae));
        // the media article: a video, and a web view that loads its page
        navigation.handleNavToUri(Uri.parse("navto://media"));
        // The video is checked only for being shown, and the web view by the URL its shadow last
        // loaded. String.valueOf keeps a null URL from throwing.
        waitFor("the media overlays", () -> findViews(window, VideoOverlayView.class).stream().anyMatch(View::isShown)
                && findViews(window, WebOverlayView.class).stream().anyMatch(web -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/web/panel.html")));
    }

    @Test
    public void anImageSequenceOfOneFrameShowsItsFrame() throws Exception {
        // The sample file is edited before openFolio so that the reader parses the changed
        // manifest. Removing the two later frame assets leaves the sequence with one frame.
        Path gallery = _samples.toPath().resolve("spring/articles/gallery/Folio.xml");
        Files.write(gallery, new String(Files.readAllBytes(gallery), StandardCharsets.UTF_8)
                .replace("<asset src=\"frames/frame2.png\"/><asset src=\"frames/frame3.png\"/>", "").getBytes(StandardCharsets.UTF_8));
        final View window = openFolio("spring").getWindow().getDecorView();

        get(NavigationController.class).handleNavToUri(Uri.parse("navto://gallery"));
        // The remaining frame's colour must show, which proves that a one-frame sequence still
        // draws.
        waitFor("the sequence's one frame", () -> colors(window, ImageSequenceOverlayView.class).contains(0xfff06292));
    }

    private static List<Integer> colors(View window, Class<? extends View> type) {
        return findViews(window, type).stream().map(ReadFolioTest::shownColor).collect(Collectors.toList());
    }
}
