/*
 * Exercises the download controls while the local server holds back the article zips. Every test
 * starts through startDownloadWithPartsHeld, which returns once the cover article's first part has
 * been requested and is blocked. The test then applies pause or cancel, and releaseParts lets the
 * held request go. Outcomes are read from the download operation's state, the folio's installed
 * and downloadable flags, and the server's request log.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationManager;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Pause, resume and cancel of a running download. The server holds the article zips, so each step
 * lands while a part is being fetched.
 */
public class DownloadControlTest extends AppTestCase {

    /**
     * Prefix of the cover article's part requests. Appending a part number gives the path the
     * server logs, for example the first part ending in "1".
     */
    private static final String COVER_PART = "/edge/issues/spring/articles/cover/";

    @Test
    public void aPausedDownloadStopsMidPartAndACoverTapResumesIt() throws Exception {
        final CoverView cover = startDownloadWithPartsHeld();
        // The operation is captured up front, because once the folio is installed it no longer
        // reports a current state-changing operation.
        final Operation<?> download = cover.getFolio().getCurrentStateChangingOperation();

        pauseThenResumeFromTheCover(cover, download);

        assertEquals(OperationState.COMPLETED, download.getState());
        // The part that the pause stopped was asked for again from where it stopped.
        assertEquals(2, Collections.frequency(_server.getRequests(), COVER_PART + "1"));
    }

    @Test
    public void aServerWithoutRangesSendsThePausedPartWholeAndItReplacesWhatWasOnDisk() throws Exception {
        // ignoreRanges makes the server answer the resumed request with the whole part, so the
        // resume has to replace the partial data on disk.
        _server.ignoreRanges();
        final CoverView cover = startDownloadWithPartsHeld();
        final Operation<?> download = cover.getFolio().getCurrentStateChangingOperation();

        pauseThenResumeFromTheCover(cover, download);

        assertEquals(OperationState.COMPLETED, download.getState());
    }

    @Test
    public void cancelFromTheCoverMenuDropsTheDownload() throws Exception {
        final CoverView cover = startDownloadWithPartsHeld();
        final Folio folio = cover.getFolio();
        final Operation<?> download = folio.getCurrentStateChangingOperation();
        // The test waits for the overflow button to become visible before clicking it.
        waitFor("the overflow button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cover.findViewById(R.id.cover_overflow_button).getVisibility() == View.VISIBLE;
            }
        });

        cover.findViewById(R.id.cover_overflow_button).performClick();
        // The cancel item is run through the popup's menu, and the confirmation dialog's positive
        // button accepts it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_cancel, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the cancel handling before the held part is released.
        ShadowLooper.idleMainLooper();
        // Releasing the held part lets the blocked fetch return, so the operation can end as
        // cancelled.
        _server.releaseParts();
        waitFor("the cancelled download to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return get(OperationManager.class).getCurrentOperations().isEmpty();
            }
        });
        // Waiting for background work lets the cleanup finish before the folio's flags and article
        // list are checked.
        waitForBackgroundWork();

        assertEquals(OperationState.CANCELLED, download.getState());
        assertFalse(folio.isInstalled());
        assertTrue(folio.canDownload());
        assertEquals(0, folio.getArticles().size());
    }

    /**
     * Pauses the download while its first part is held, lets the part through, and once the cover
     * shows the pause, taps it to resume and waits until the folio is installed.
     */
    private void pauseThenResumeFromTheCover(final CoverView cover, Operation<?> download) throws Exception {
        final Folio folio = cover.getFolio();
        // pause() must accept the request while the first part is still held, so the pause lands
        // before any of that part arrives.
        assertTrue(download.pause());
        _server.releaseParts();
        waitFor("the paused cover", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cover.getResources().getString(R.string.cover_download_paused)
                        .equals(((TextView) cover.findViewById(R.id.cover_detail)).getText().toString());
            }
        });
        // A tap on the paused cover resumes the download.
        cover.performClick();
        waitFor("the installed folio", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the folio is installed, and no state-changing
                // operation is left, so the download has fully ended.
                return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
            }
        });
        waitForBackgroundWork();
    }

    /**
     * Starts the library, holds the article zips on the server, taps the cover and waits until the
     * first part is asked for.
     */
    private CoverView startDownloadWithPartsHeld() throws Exception {
        // Holding must begin before the library starts, so that the first part request blocks.
        _server.holdParts();
        final GridView grid = (GridView) startLibrary().findViewById(R.id.gridview);
        waitFor("the cover", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                grid.measure(1080, 1920);
                grid.layout(0, 0, 1080, 1920);
                // The download tests expect exactly one cover and tap the only child.
                return grid.getChildCount() == 1;
            }
        });
        grid.getChildAt(0).performClick();
        waitFor("the first part request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Seeing the first part in the request log shows the fetch has begun, so a later
                // pause or cancel meets a request that is still held.
                return _server.getRequests().contains(COVER_PART + "1");
            }
        });
        return (CoverView) grid.getChildAt(0);
    }
}
