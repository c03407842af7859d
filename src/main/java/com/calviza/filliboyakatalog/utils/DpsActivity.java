package com.calviza.filliboyakatalog.utils;

import android.app.Activity;

/**
 * Base of the viewer's own activities. It injects nothing itself: a subclass injects its fields
 * from the application graph in its constructor.
 */
public abstract class DpsActivity extends Activity {
}
