/*
 * Drives the two button actions of the sample folio's gallery article in a running reader. One
 * button moves the slideshow on after a sleep. The other asks for confirmation before handing its
 * link to a browser. Progress is checked by drawing overlays through ReadFolioTest.shownColor and
 * by Robolectric's record of started activities. addBrowser is shared with WebContentTest so that
 * the link has an app to resolve to.
 */
package com.calviza.filliboyakatalog.folioview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.content.overlays.ButtonOverlayView;
import com.calviza.filliboyakatalog.content.overlays.MultiStateOverlayView;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonActionsTest extends AppTestCase {

    @Test
    public void buttonsTurnTheSlideshowAfterASleepAndOpenALinkOnceConfirmed() throws Exception {
        FolioActivity reader = openFolio("spring");
        final View window = reader.getWindow().getDecorView();
        // The overlay views must exist in the tree before the slideshow can be looked up below.
        waitFor("the gallery", () -> !findViews(window, MultiStateOverlayView.class).isEmpty());
        get(NavigationController.class).handleNavToUri(Uri.parse("navto://gallery"));
        final View slideshow = findViews(window, MultiStateOverlayView.class).get(0);
        // The slideshow view is found once and then polled by colour, so this waits until its
        // first state is drawn before the tap changes it.
        waitFor("the first slide", () -> ReadFolioTest.shownColor(slideshow) == 0xffe53935);

        // "next": a sequence of a sleep and the slideshow's next state
        tap(button(window, "Next slide"));
        // This uses a wait instead of an assertion because the button's sequence sleeps first, so
        // the second state shows only after time passes.
        waitFor("the second slide", () -> ReadFolioTest.shownColor(slideshow) == 0xff8e24aa);

        // "more": opens its link in a browser once the user confirms
        Uri link = Uri.parse("http://127.0.0.1:18642/learnmore");
        // The browser is registered before the tap, because without a resolving activity the view
        // intent would have nowhere to go.
        addBrowser(reader, link);
        tap(button(window, "Learn more"));
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reader.getString(R.string.openExternalLinkDialogTitle), shadowOf(confirmation).getTitle().toString());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the intent has been started
        // before it is read.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getData());
    }

    /** Makes a browser app resolve the link. */
    static void addBrowser(Activity activity, Uri link) {
        // The package and class names complete the activity entry that the package manager shadow
        // returns. The entry resolves only this exact view intent for this URI.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), browser);
    }

    /**
     * Picks the button overlay by its content description. Optional.get throws
     * NoSuchElementException when no button matches, which fails the test.
     */
    private static View button(View window, String description) {
        return findViews(window, ButtonOverlayView.class).stream()
                .filter(button -> description.contentEquals(button.getContentDescription())).findFirst().get();
    }
}
