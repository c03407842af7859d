/*
 * Opens the library, picks the about menu item, and checks that the alert's message is the
 * magazine id and the version, separated by a blank line.
 */
package com.calviza.filliboyakatalog.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AboutDialogTest extends AppTestCase {

    @Test
    public void theAboutItemShowsTheMagazineIdAndVersion() throws Exception {
        LibraryActivity activity = startLibrary();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertEquals("filliboyakatalog\n\n30.0.0",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
