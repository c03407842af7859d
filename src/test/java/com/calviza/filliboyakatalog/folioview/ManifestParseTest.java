/*
 * Checks what the reader parses from the sample folio's manifests once all of them have loaded.
 * The gallery article lays out horizontally, with two tiles that carry four and two overlays. The
 * last article lays out vertically, and its first tile is an HTML asset.
 */
package com.calviza.filliboyakatalog.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.foliomodel.HtmlAsset;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.Tile;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.model.Article;

import org.junit.Test;

import java.util.List;

public class ManifestParseTest extends AppTestCase {

    @Test
    public void readerParsesEachArticleManifestIntoTilesAndOverlays() throws Exception {
        openFolio("spring");
        final List<Article> articles = get(FolioViewModel.class).getCurrentFolio().getArticles();
        // The manifests load in the background, so the assertions run only after every article
        // reports its manifest loaded.
        waitFor("the four manifests", () -> articles.stream().allMatch(Article::isArticleManifestLoaded));

        // Index 1 is the gallery and index 3 is the HTML story, the same indexes that
        // NavigationTest reaches with navto links.
        List<Tile> gallery = articles.get(1).getPortraitTiles();
        assertEquals(LayoutType.HORIZONTAL, articles.get(1).getPortraitLayoutPolicy());
        assertEquals(2, gallery.size());
        assertEquals(4, gallery.get(0).overlays.size());
        assertEquals(2, gallery.get(1).overlays.size());
        assertEquals(LayoutType.VERTICAL, articles.get(3).getPortraitLayoutPolicy());
        assertTrue(articles.get(3).getPortraitTiles().get(0).content instanceof HtmlAsset);
    }
}
