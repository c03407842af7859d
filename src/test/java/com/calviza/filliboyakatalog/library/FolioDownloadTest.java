/*
 * Covers a successful download and one that fails on a checksum. The first test taps the only
 * cover and watches the folio's change signal to catch it becoming viewable before it is
 * installed. It waits for the install, then checks that every article lies under the external
 * files directory with its Folio.xml and that story.html matches the sample byte for byte. The
 * second test edits the sample folio.xml so the story part carries an md5 it fails. It starts the
 * download directly and checks the error codes, the alert message and that nothing was installed.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.operation.exceptions.PartDownloadException;
import com.calviza.filliboyakatalog.library.operation.exceptions.SectionDownloadException;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class FolioDownloadTest extends AppTestCase {

    @Test
    public void coverTapDownloadsUnzipsAndInstallsTheFolio() throws Exception {
        LibraryActivity activity = startLibrary();
        final GridView grid = (GridView) activity.findViewById(R.id.gridview);
        waitFor("the cover", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // GridView only creates child views when it is laid out, so each poll measures and
                // lays it out at 1080 by 1920 before counting children. With one folio listed, one
                // child means the cover is showing.
                grid.measure(1080, 1920);
                grid.layout(0, 0, 1080, 1920);
                return grid.getChildCount() == 1;
            }
        });
        final Folio folio = ((CoverView) grid.getChildAt(0)).getFolio();
        assertEquals("spring", folio.getId());
        // An AtomicBoolean is used because the change handler may run on a thread other than the
        // test thread.
        final AtomicBoolean viewableBeforeInstalled = new AtomicBoolean();
        folio.getChangedSignal().add(new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                // compareAndSet only moves the flag from false to true. Once any dispatch sees the
                // folio viewable but not yet installed, the flag stays set even after later
                // changes mark it installed.
                viewableBeforeInstalled.compareAndSet(false, folio.isViewable() && !folio.isInstalled());
            }
        });
        grid.getChildAt(0).performClick();
        waitFor("the installed folio", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test also waits for the state-changing operation to clear, so it does not
                // check while the install is still finishing.
                return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });
        waitForBackgroundWork();

        assertTrue(folio.isViewable());
        assertTrue(viewableBeforeInstalled.get());
        // The spring sample is expected to hold four articles, and each one must be installed.
        assertEquals(4, folio.getArticles().size());
        for (Article article : folio.getArticles()) {
            assertTrue(article.isInstalled());
            // Every article root must lie under the app's external files directory.
            assertTrue(article.getRoot().getPath().startsWith(activity.getExternalFilesDir(null).getPath()));
            assertTrue(new File(article.getRoot(), "Folio.xml").isFile());
        }
        File story = new File(folio.getPartsMap().get("story").getRoot(), "story.html");
        // Comparing bytes shows that the unpacked story.html is the same as the sample file that
        // was served.
        assertArrayEquals(Files.readAllBytes(new File(_samples, "spring/articles/story/story.html").toPath()),
                Files.readAllBytes(story.toPath()));
    }

    @Test
    public void aPartWhoseMd5DoesNotMatchFailsTheDownloadWithTheMismatchMessage() throws Exception {
        // folio.xml is edited before the library starts, so the very first issue list already
        // carries the md5 for the story part.
        File list = new File(_samples, "spring/folio.xml");
        // An md5 element is inserted just after the story's id, so that part gets a checksum its
        // served content does not match.
        Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8)
                .replace("<id>story</id>", "<id>story</id><md5>00000000000000000000000000000000</md5>")
                .getBytes(StandardCharsets.UTF_8));
        LibraryActivity activity = startLibrary();
        final Folio folio = get(LibraryModel.class).getFolios().get("spring");
        folio.download();
        // download() starts the work asynchronously. The operation is captured once it appears,
        // because the folio's current operation may be cleared after the failure.
        waitFor("the download to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folio.getCurrentStateChangingOperation() != null;
            }
        });
        // This handle keeps the failed operation so its state and throwable can still be read
        // after the folio drops it.
        final Operation<?> download = folio.getCurrentStateChangingOperation();
        waitFor("the download to fail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits for both the FAILED state and the alert, because the error dialog
                // is shown after the operation fails.
                return download.getState() == OperationState.FAILED && ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        waitForBackgroundWork();

        // The part-level INVALID_MD5 error is wrapped as the cause of a section-level MD5_MISMATCH
        // error, and the dialog shows the md5 mismatch message.
        SectionDownloadException error = (SectionDownloadException) download.getThrowable();
        assertEquals(SectionDownloadException.MD5_MISMATCH, error.getErrorCode());
        assertEquals(PartDownloadException.INVALID_MD5, ((PartDownloadException) error.getCause()).getErrorCode());
        assertEquals(activity.getString(R.string.download_error_md5_mismatch),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure, neither the folio nor its story part is installed.
        assertFalse(folio.isInstalled());
        assertFalse(folio.getPartsMap().get("story").isInstalled());
    }
}
