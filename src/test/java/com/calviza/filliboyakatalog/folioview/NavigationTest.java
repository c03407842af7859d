/*
 * Walks the reader's link handling on the sample folio. It covers a button overlay's link, navto
 * links with an in-article fragment, a step back to the last view, and a goto link back to the
 * library. Positions are read from the folio's and the articles' scroll positions, whose focus
 * index is the article or page shown.
 */
package com.calviza.filliboyakatalog.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.content.overlays.ButtonOverlayView;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;

import org.junit.Test;

import java.util.List;

public class NavigationTest extends AppTestCase {

    @Test
    public void linksMoveBetweenArticlesBackAndToTheLibrary() throws Exception {
        FolioActivity reader = openFolio("spring");
        final Folio folio = get(FolioViewModel.class).getCurrentFolio();
        final List<Article> articles = folio.getArticles();
        waitFor("the manifests", () -> articles.stream().allMatch(Article::isArticleManifestLoaded));

        // the cover's hyperlink overlay: navto://gallery
        tap(findViews(reader.getWindow().getDecorView(), ButtonOverlayView.class).get(0));
        // The tap's navigation is waited for here, while the direct handler calls below are
        // asserted as soon as they return.
        waitFor("the gallery", () -> folio.getScrollPosition().getFocusIndex() == 1);

        NavigationController navigation = get(NavigationController.class);
        // The "last" fragment sends the gallery to its last page, index 1 of its two tiles.
        navigation.handleNavToUri(Uri.parse("navto://gallery#last"));
        assertEquals(1, articles.get(1).getScrollPosition().getFocusIndex());
        navigation.handleNavToUri(Uri.parse("navto://story"));
        assertEquals(3, folio.getScrollPosition().getFocusIndex());

        // lastview goes back to the view before the jump to the story, restoring both the article
        // and its page.
        navigation.handleGoToUri(Uri.parse("goto://FolioNavigation/lastview"));
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        assertEquals(1, articles.get(1).getScrollPosition().getFocusIndex());

        navigation.handleGoToUri(Uri.parse("goto://ApplicationViewState/library"));
        Intent library = shadowOf(reader).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP means that going to the library clears the reader above an
        // existing library instead of stacking a new one.
        assertTrue((library.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
