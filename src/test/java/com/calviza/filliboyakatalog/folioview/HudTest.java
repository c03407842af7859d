/*
 * Checks the reader's action bar, which serves as its HUD. It shows on opening with the magazine
 * and folio titles, hides by itself after a wait, and toggles on taps on the folio view. Its
 * table-of-contents menu item opens a list whose rows jump to an article and close the list.
 */
package com.calviza.filliboyakatalog.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.folioview.toc.TocListView;
import com.calviza.filliboyakatalog.model.Article;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class HudTest extends AppTestCase {

    @Test
    public void hudHidesByItselfAndOnATapAndItsTableOfContentsOpensAnArticle() throws Exception {
        FolioActivity reader = openFolio("spring");
        final List<Article> articles = get(FolioViewModel.class).getCurrentFolio().getArticles();
        // The table of contents lists the articles, so the test first waits until every manifest
        // has loaded.
        waitFor("the manifests", () -> articles.stream().allMatch(Article::isArticleManifestLoaded));
        ActionBar hud = reader.getActionBar();
        assertTrue(hud.isShowing());
        assertEquals("Katalog", hud.getTitle());
        assertEquals("Spring", hud.getSubtitle());

        // Advancing the main looper by three seconds lets the HUD's own hiding run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(hud.isShowing());
        View page = reader.findViewById(R.id.folio_view);
        tap(page);
        assertTrue(hud.isShowing());
        tap(page);
        assertFalse(hud.isShowing());

        shadowOf(reader).clickMenuItem(R.id.toc_button);
        TocListView toc = (TocListView) reader.findViewById(R.id.toc_listview);
        assertTrue(toc.isShown());
        // The list is measured and laid out by hand so that it creates its child rows, which the
        // counts and clicks below need.
        toc.measure(0, 0);
        toc.layout(0, 0, 300, 1000);
        // There are four rows, one for each article of the sample folio.
        assertEquals(4, toc.getChildCount());
        assertEquals("Sound and pictures", ((TextView) toc.getChildAt(2).findViewById(R.id.toc_article_title_text)).getText().toString());
        // Clicking row 2 makes article index 2 the folio's focus, and the list closes.
        toc.performItemClick(toc.getChildAt(2), 2, 2);
        assertEquals(2, get(FolioViewModel.class).getCurrentFolio().getScrollPosition().getFocusIndex());
        assertFalse(toc.isShown());
    }
}
