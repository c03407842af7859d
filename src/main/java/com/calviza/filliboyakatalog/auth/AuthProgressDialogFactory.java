/*
 * Makes a new ProgressDialog on each call, with the waiting message set; the caller shows it and
 * later dismisses it.
 */
package com.calviza.filliboyakatalog.auth;

import android.app.ProgressDialog;
import android.content.Context;

import com.calviza.filliboyakatalog.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the wait dialog that the sign-in dialog shows while a sign-in runs.
 */
@Singleton
public class AuthProgressDialogFactory {

    @Inject
    public AuthProgressDialogFactory() {
    }

    /**
     * The dialog is indeterminate and cannot be cancelled by the user; it is not shown yet.
     */
    public ProgressDialog create(Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.authenticationWaitIndeterminate));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the back key doesn't close it; it goes away only when the caller
        // dismisses it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
