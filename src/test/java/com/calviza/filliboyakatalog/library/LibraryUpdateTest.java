/*
 * Changes the sample server between library updates and checks how the folio list follows. A new
 * folio appears, a changed folio number is picked up, a deleted folder drops out, and an unchanged
 * newest time brings a 304 that leaves the model as it was. A second test stops the server before
 * launch, so the first issue-list request fails while the library is empty. The update helper
 * starts an update, waits until the model has no current operation and returns that operation's
 * final state.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public class LibraryUpdateTest extends AppTestCase {

    @Test
    public void updateAddsChangesAndRemovesFoliosAndKeepsTheLibraryOnNotModified() throws Exception {
        startLibrary();
        LibraryModel library = get(LibraryModel.class);
        // A TreeSet sorts the ids, so the string stays the same whatever order the map uses.
        assertEquals("[spring, summer]", new TreeSet<String>(library.getFolios().keySet()).toString());

        // autumn is new, spring's number changes, summer is gone; the newest time moves on a minute
        copy(new File(_samples, "spring").toPath(), new File(_samples, "autumn").toPath());
        File spring = new File(_samples, "spring/folio.xml");
        rewrite(spring, "<folioNumber>Spring</folioNumber>", "<folioNumber>Spring 2</folioNumber>");
        delete(new File(_samples, "summer"));
        // The current time is rounded down to whole seconds and 60 seconds are added. For example,
        // 5123 ms becomes (5 + 60) * 1000 = 65000 ms. Because the value is a whole number of
        // seconds, the second step can set exactly the same time again.
        long newest = (System.currentTimeMillis() / 1000 + 60) * 1000;
        spring.setLastModified(newest);
        assertEquals(OperationState.COMPLETED, update(library));
        assertEquals("[autumn, spring]", new TreeSet<String>(library.getFolios().keySet()).toString());
        assertEquals("Spring 2", library.getFolios().get("spring").getFolioNumber());

        // same newest time: the server answers 304 and the library keeps what it has
        rewrite(spring, "Spring 2", "Spring 3");
        spring.setLastModified(newest);
        assertEquals(OperationState.COMPLETED, update(library));
        assertEquals("[autumn, spring]", new TreeSet<String>(library.getFolios().keySet()).toString());
        // The number is still Spring 2 because the 304 means the rewritten file was never read.
        assertEquals("Spring 2", library.getFolios().get("spring").getFolioNumber());
    }

    @Test
    public void aFailedListWithAnEmptyLibraryShowsTheIssueListAlert() throws Exception {
        // With no server, the issue-list request made at startup fails.
        _server.stop();
        _server = null;
        startLibrary();
        // The alert is expected to be showing by the time startLibrary returns, so the test does
        // not wait for it.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_error_issue_list),
                shadowOf(alert).getMessage().toString());
    }

    private OperationState update(final LibraryModel library) throws Exception {
        library.update();
        // The operation is captured right after update(), so its state can still be read once the
        // model has cleared it.
        final Operation<?> update = library.getCurrentStateChangingOperation();
        waitFor("the update", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return library.getCurrentStateChangingOperation() == null;
            }
        });
        return update.getState();
    }

    private static void rewrite(File file, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // String.replace changes every occurrence of from, not just the first.
        Files.write(file.toPath(), text.replace(from, to).getBytes("UTF-8"));
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has contents.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
