package com.calviza.filliboyakatalog.placeholder;

import android.app.Activity;

/**
 * Placeholder for the SD card browser that LibraryActivity starts from its sdcard browser menu
 * item. LibraryActivity always removes that item, so nothing reaches this screen from the UI; it
 * is a plain activity that shows nothing and returns no result.
 */
public class SdcardBrowserActivity extends Activity {
}
