/*
 * Checks that the library screen starts under the app's own application class, with its cover grid
 * and an about entry in the options menu.
 */
package com.calviza.filliboyakatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LibraryStartTest extends AppTestCase {

    @Test
    public void libraryActivityStartsUnderMainApplicationWithGridAndMenu() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);

        LibraryActivity activity = startLibrary();

        assertNotNull(activity.findViewById(R.id.gridview));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        assertNotNull(menu.findItem(R.id.menu_about));
        // The sd card browser item is absent from this menu altogether, not just hidden.
        assertEquals(null, menu.findItem(R.id.menu_sdcard_browser));
    }
}
