package com.calviza.filliboyakatalog.purchasing;

import android.app.Activity;

/**
 * Base of the activities that start store purchases (LibraryActivity): a purchase is made on
 * behalf of one, and its alerts are shown on it.
 */
public abstract class PurchasingActivity extends Activity {
}
