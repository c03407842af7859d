/*
 * Builds AlertDialog builders bound to the application's current activity, since a dialog needs an
 * activity context. When no current activity is set, it logs an error and returns null, which
 * callers must check for.
 */
package com.calviza.filliboyakatalog.utils;

import android.app.AlertDialog;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {

    @Inject
    public AlertUtils() {}

    public AlertDialog.Builder createAlertBuilder() {

        AlertDialog.Builder currentAlert = null;
        if (MainApplication.getCurrentActivity() != null) {
            currentAlert = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return currentAlert;
    }
}
