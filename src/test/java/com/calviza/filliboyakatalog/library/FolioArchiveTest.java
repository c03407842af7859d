/*
 * Archives an installed folio and checks that it goes back to a downloadable entry. After
 * archive() the test waits until the issue list has been requested at least twice and no operation
 * is running. It then checks that the folio's files are gone, that no articles remain and that the
 * library still lists the folio.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.utils.operation.OperationManager;

import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

public class FolioArchiveTest extends AppTestCase {

    @Test
    public void archiveRemovesTheContentAndKeepsTheFolioDownloadable() throws Exception {
        startLibrary();
        final Folio folio = downloadFolio("spring");
        File story = folio.getPartsMap().get("story").getRoot();
        // The story part's parent directory is taken as the folio's root, so its removal shows
        // that the whole folio directory was deleted.
        File folioRoot = story.getParentFile();
        assertTrue(story.isDirectory());

        folio.archive();
        waitFor("the archive and the library update that follows it", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Starting the library makes the first /edge/issues request, so a second one marks
                // the library update that follows the archive.
                return Collections.frequency(_server.getRequests(), "/edge/issues") >= 2
                        && get(OperationManager.class).getCurrentOperations().isEmpty();
            }
        });
        waitForBackgroundWork();

        assertFalse(folio.isInstalled() || folio.isViewable());
        assertFalse(folioRoot.exists());
        assertEquals(0, folio.getArticles().size());
        assertTrue(folio.canDownload());
        assertTrue(get(LibraryModel.class).getFolios().containsKey("spring"));
    }
}
