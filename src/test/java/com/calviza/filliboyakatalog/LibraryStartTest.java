package com.calviza.filliboyakatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest {

    @Test
    public void libraryActivityStartsUnderMainApplicationWithGridAndMenu() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);

        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.findViewById(R.id.gridview));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        assertNotNull(menu.findItem(R.id.menu_about));
        assertEquals(null, menu.findItem(R.id.menu_sdcard_browser));
    }
}
