/*
 * Installs spring, then edits the sample server files so that the folio and its story article move
 * to version 2 while the cover stays at 1. A library update then runs until the folio reports that
 * it can update. From there one test completes the folio update and the other cancels it partway
 * through. Both tests get this starting state from installThenPublishANewerStory, and readStory
 * reads the installed story.html from the story part's root.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationManager;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class FolioUpdateTest extends AppTestCase {

    /**
     * Path of the story page inside the samples directory that the server serves.
     */
    private static final String STORY = "spring/articles/story/story.html";
    private static final String NEW_STORY = "<html><body>Updated</body></html>";

    @Test
    public void aNewerServerVersionIsDownloadedAndInstalled() throws Exception {
        final Folio folio = installThenPublishANewerStory();
        folio.update();
        waitFor("the installed update", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Version 2 installed and no current operation together mean that the update has
                // finished.
                return folio.getInstalledVersion() == 2 && folio.getCurrentStateChangingOperation() == null;
            }
        });
        waitForBackgroundWork();

        assertTrue(folio.isInstalled() && folio.isViewable());
        assertEquals(2, folio.getPartsMap().get("story").getInstalledVersion());
        assertEquals(NEW_STORY, readStory(folio));
        // Only the story entry had its serverVersion raised, so the cover stays at version 1. This
        // shows that only the changed part was fetched.
        assertEquals(1, folio.getPartsMap().get("cover").getInstalledVersion());
    }

    @Test
    public void aCancelledUpdateRollsBackToTheInstalledVersion() throws Exception {
        final Folio folio = installThenPublishANewerStory();
        // The old text is read from stubs/server/samples, because the helper has already
        // overwritten the file under _samples with NEW_STORY.
        final String oldStory = new String(Files.readAllBytes(new File("stubs/server/samples", STORY).toPath()), StandardCharsets.UTF_8);
        // Parts are held before update() and released only after cancel(), so the update is still
        // running when it is cancelled.
        _server.holdParts();
        folio.update();
        waitFor("the new story's request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A request for version 2 of the story shows that the update has started fetching
                // the changed part.
                return _server.getRequests().contains("/edge/issues/spring/articles/story/2");
            }
        });
        // The operation is captured before cancelling so its final state can be read after the
        // folio clears it.
        final Operation<?> update = folio.getCurrentStateChangingOperation();
        update.cancel();
        _server.releaseParts();
        waitFor("the cancelled update to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return get(OperationManager.class).getCurrentOperations().isEmpty();
            }
        });
        waitForBackgroundWork();

        // A cancelled update leaves the folio at version 1, still viewable and still updatable,
        // with the old story in place.
        assertEquals(OperationState.CANCELLED, update.getState());
        assertEquals(1, folio.getInstalledVersion());
        assertTrue(folio.canUpdate() && folio.isViewable());
        assertEquals(1, folio.getPartsMap().get("story").getInstalledVersion());
        assertEquals(oldStory, readStory(folio));
    }

    /**
     * Installs spring, then gives its story article a new version on the server and lets the
     * library update see it.
     */
    private Folio installThenPublishANewerStory() throws Exception {
        startLibrary();
        final Folio folio = downloadFolio("spring");
        final LibraryModel libraryModel = get(LibraryModel.class);
        File list = new File(_samples, "spring/folio.xml");
        // Both the folio's serverVersion and a serverVersion added inside the story entry become
        // 2; the cover entry is left as it is.
        Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8)
                .replace("<serverVersion>1</serverVersion>", "<serverVersion>2</serverVersion>")
                .replace("<id>story</id>", "<id>story</id><serverVersion>2</serverVersion>")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(_samples, STORY).toPath(), NEW_STORY.getBytes(StandardCharsets.UTF_8));
        // the list's Last-Modified has whole seconds: the newest time moves on a minute
        list.setLastModified(System.currentTimeMillis() + 60000);

        // The library update reads the issue list again, and canUpdate turning true shows that the
        // new version reached the folio.
        libraryModel.update();
        waitFor("the library update", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folio.canUpdate() && libraryModel.getCurrentStateChangingOperation() == null;
            }
        });
        return folio;
    }

    private static String readStory(Folio folio) throws Exception {
        // The story is read from the root of the installed story part, so it shows whichever
        // version is installed there.
        return new String(Files.readAllBytes(new File(folio.getPartsMap().get("story").getRoot(), "story.html").toPath()),
                StandardCharsets.UTF_8);
    }
}
