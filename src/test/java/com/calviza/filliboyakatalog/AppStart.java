/*
 * Runs the app once against the local server and prints the library screen to standard output
 * instead of asserting. The server and the store's product are set up before the activity starts.
 * show() then waits for the library update, lays out the cover grid, and reads the covers, the
 * visible menu items and any alert. The server is stopped even if showing fails.
 */
package com.calviza.filliboyakatalog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.calviza.filliboyakatalog.library.model.LibraryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import server.LocalServer;

/**
 * The start command (README): starts the local server (stubs/server) on the sample folios, lists
 * the priced folio's product in the store stand-in, starts the app in Robolectric under native
 * graphics (as a device, it decodes the covers' previews), opens the library screen and prints
 * what it shows. Run with `mvn -B -q test -Dtest=AppStart`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Warms up the native graphics on this thread before any app thread decodes a preview.
        AppTestCase.useNativeGraphics();
        LocalServer server = LocalServer.start(new File("stubs/server/samples"));
        // The store's catalogue: the priced sample folio is on sale (nothing is bought).
        BillingStore.listProduct("com.calviza.filliboyakatalog.summer", "$1.99");
        try {
            show();
        } finally {
            server.stop();
        }
    }

    private void show() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        LibraryModel libraryModel = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);

        // Waits for the library update that onStart began.
        for (int i = 0; i < 200 && libraryModel.getCurrentStateChangingOperation() != null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A further half second lets work begun on other threads post to the main looper before
        // the looper runs it.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        System.out.println("=== " + activity.getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println("[menu] " + item.getTitle());
            }
        }
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // The raw numbers are measure specs with no mode bits, that is unspecified with those
        // sizes. Laying out the grid creates child views only for the covers that fit, so getCount
        // counts all covers while the loop below prints only the laid-out ones.
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        System.out.println("[covers] " + grid.getCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cover = grid.getChildAt(i);
            System.out.println("[cover] " + text(cover, R.id.cover_text) + " | " + text(cover, R.id.cover_detail));
        }
        // The latest dialog may already be dismissed, so only one that is still showing is
        // printed.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("[alert] " + shadowOf(alert).getMessage());
        }
    }

    /**
     * Gives an empty string when the cover has no view with that id.
     */
    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
