/*
 * Starts the library with an empty AccountId so it opens signed out, and checks that the library
 * info view is showing. The test clicks the first clickable span in the sign-in text, fills in and
 * confirms the auth dialog, and waits until the dialog is gone and the library has no operation
 * running. It then checks that the distribution service is authenticated and that the info view is
 * hidden.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.distribution.DistributionService;
import com.calviza.filliboyakatalog.library.model.LibraryModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

public class LibraryInfoTest extends AppTestCase {

    @Test
    public void inTheContentViewerTheInfoShowsWhileSignedOutWithNoIssuesAndItsLinkOpensSignIn() throws Exception {
        // An empty AccountId setting means the app starts with no signed-in account.
        setSetting("AccountId", "");
        LibraryActivity activity = startLibrary();
        View info = activity.findViewById(R.id.library_info_view);
        assertEquals(View.VISIBLE, info.getVisibility());

        TextView signIn = (TextView) info.findViewById(R.id.sign_in_textview);
        Spanned text = (Spanned) signIn.getText();
        // The sign-in link is a ClickableSpan inside the text, not a view of its own, so its
        // onClick is called directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(signIn);
        // Idling lets the dialog's fragment transaction run, so the dialog can be found by its
        // tag.
        ShadowLooper.idleMainLooper();
        final LibraryModel library = get(LibraryModel.class);
        final DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG);
        ((EditText) dialog.getView().findViewById(R.id.auth_edit_id)).setText("reader@example.com");
        ((EditText) dialog.getView().findViewById(R.id.auth_edit_password)).setText("secret");
        // The dialog's view is reached through the fragment, so the fields and button are the ones
        // that are actually shown.
        dialog.getView().findViewById(R.id.auth_button_positive).performClick();
        waitFor("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits for both the dialog to be removed and the library's operation to
                // finish.
                return !dialog.isAdded() && library.getCurrentStateChangingOperation() == null;
            }
        });
        assertTrue(get(DistributionService.class).isAuthenticated());
        // The test idles again so any visibility change posted after sign-in has run before the
        // check.
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, info.getVisibility());
    }
}
