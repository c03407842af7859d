/*
 * Starts the reader for a chosen folio and decides whether a freshly downloaded folio opens by
 * itself. openFolio hands the folio over through the shared FolioViewModel before it asks the UI
 * thread to start FolioActivity, so the folio is already set when the activity starts.
 */
package com.calviza.filliboyakatalog.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.folioview.FolioActivity;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens a folio in the reader: the folio becomes the FolioViewModel's current folio and
 * FolioActivity is started, which reads it from there. Safe to call from any thread; the activity
 * is started on the UI thread.
 */
@Singleton
public class FolioOpenController {

    @Inject
    SettingsService _settingsService;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public FolioOpenController() {
    }

    /**
     * A folio is opened on its own after a download only when the AutoOpenFolioAfterDownload
     * setting is "true" and the folio can be read.
     */
    public boolean canAutoOpenFolio(Folio folio) {
        // getBoolean can return null for an absent setting, which reads as false here.
        Boolean autoOpen = _settingsService.getBoolean(SettingsService.AUTO_OPEN_FOLIO_AFTER_DOWNLOAD);
        return autoOpen != null && autoOpen && folio.isViewable();
    }

    public void openFolio(final Folio folio) {
        DpsLog.d(DpsLogCategory.LIBRARY_VIEW, "Opening folio %s", folio);
        // Set before the start is posted, so the current folio is in place when FolioActivity
        // reads it. A second call before the post runs replaces it.
        _folioViewModel.setCurrentFolio(folio);

        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current activity starts the reader; without one the application context
                // does, in a new task.
                final Activity currentActivity = MainApplication.getCurrentActivity();
                final Context context = currentActivity != null ? currentActivity : MainApplication.getAppContext();
                final Intent intent = new Intent(context, FolioActivity.class);
                if (currentActivity == null) {
                    // Android requires this flag when an activity is started from a context that
                    // is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
    }
}
