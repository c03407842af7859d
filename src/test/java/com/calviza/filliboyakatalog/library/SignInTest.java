/*
 * Takes the auth dialog through its three outcomes and the auth menu item through both of its
 * titles. With only an id entered, confirming shows the no-password error at once. With the server
 * stopped, a sign-in attempt reports the temporary-failure message. With a fresh LocalServer on
 * the same samples, confirming closes the dialog, signs in and changes the menu title to Sign out.
 * The second test signs in through the model, then shows that the same menu item signs out without
 * opening the dialog.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.library.model.LibraryModel;

import org.junit.Test;

import java.util.concurrent.Callable;

import server.LocalServer;

public class SignInTest extends AppTestCase {

    @Test
    public void theDialogShowsWhyASignInFailsAndSignsInWithGoodCredentials() throws Exception {
        final LibraryActivity activity = startLibrary();
        assertEquals("Sign in", menuTitle(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_authenticate);
        final DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG);
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.auth_edit_id)).setText("reader@example.com");
        // The missing password is caught before any request is made, so the error is visible right
        // after the click with no wait.
        view.findViewById(R.id.auth_button_positive).performClick();
        final TextView error = (TextView) view.findViewById(R.id.auth_error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.authenticationNoPassword), error.getText().toString());

        ((EditText) view.findViewById(R.id.auth_edit_password)).setText("secret");
        _server.stop(); // the sign-in cannot reach the server
        view.findViewById(R.id.auth_button_positive).performClick();
        // The network failure arrives asynchronously, so the test polls the error text until it
        // changes.
        waitFor("the failed sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getText().toString().equals(activity.getString(R.string.authenticationFailedTemporary));
            }
        });

        // A new server is started on the same samples. The dialog is still open, and pressing
        // confirm again retries with the same fields.
        _server = LocalServer.start(_samples);
        view.findViewById(R.id.auth_button_positive).performClick();
        waitFor("the dialog to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits until the dialog's fragment is gone and the library has no
                // operation running.
                return activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG) == null
                        && get(LibraryModel.class).getCurrentStateChangingOperation() == null;
            }
        });
        assertTrue(get(LibraryModel.class).isSignedIn());
        assertEquals("Sign out", menuTitle(activity));
    }

    @Test
    public void theSameItemSignsOut() throws Exception {
        final LibraryActivity activity = startLibrary();
        final LibraryModel library = get(LibraryModel.class);
        // Signing in through the model skips the dialog, so this test covers only the sign-out
        // path of the menu item.
        library.signIn("reader@example.com", "secret");
        waitFor("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return library.isSignedIn() && library.getCurrentStateChangingOperation() == null;
            }
        });
        assertEquals("Sign out", menuTitle(activity));
        // While signed in, the same menu item signs out directly.
        shadowOf(activity).clickMenuItem(R.id.menu_authenticate);
        waitFor("the sign-out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !library.isSignedIn() && library.getCurrentStateChangingOperation() == null;
            }
        });
        assertEquals("Sign in", menuTitle(activity));
        // Signing out opens no dialog.
        assertNull(activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));
    }

    private static String menuTitle(LibraryActivity activity) {
        // getOptionsMenu returns the menu the activity created, so the title shows what the menu
        // item currently says.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_authenticate).getTitle().toString();
    }
}
