/*
 * Runs the reader's lifecycle. onCreate injects its collaborators, checks the current folio, and
 * builds the HUD and folio controllers in a fixed order. It then wires a single-tap HUD toggle and
 * starts a background parse. The controller and parse fields stay null when onCreate leaves early,
 * so onResume, onPause, onDestroy and onBackPressed check them first. Pausing stops the HUD timer
 * and notifies the media manager, and destroying cancels the parse and releases the folio
 * controller. Menu and back handling treat the folio controller's view as a FolioDrawerLayout that
 * holds the table of contents.
 */
package com.calviza.filliboyakatalog.folioview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.calviza.filliboyakatalog.LibraryActivity;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.content.MediaPlaybackManager;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewController;
import com.calviza.filliboyakatalog.folioview.controller.HudViewController;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.folioview.controller.ViewControllerFactory;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.folioview.view.FolioDrawerLayout;
import com.calviza.filliboyakatalog.folioview.view.FolioView;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.operation.FolioParse;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.factories.OperationFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import javax.inject.Inject;

/**
 * The reader. It shows the FolioViewModel's current folio, which library.FolioOpenController sets
 * before starting this activity; without one it goes back to the library. The folio's articles
 * are parsed in the background while it is open. A tap that no content takes shows or hides the
 * HUD (the action bar with R.menu.activity_folio: back to the library, table of contents).
 */
public class FolioActivity extends Activity {

    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    NavigationController _navController;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    MediaPlaybackManager _mediaManager;

    private Folio _folio = null;
    private FolioViewController _folioViewController = null;
    private HudViewController _hudViewController = null;
    private FolioParse _folioParse = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainApplication) getApplication()).getApplicationGraph().inject(this);

        _folio = _folioViewModel.getCurrentFolio();
        // Both checks return right after leave(), leaving the HUD, folio controller and parse
        // fields null.
        if (_folio == null) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity started without a current folio. Going back to the library.");
            leave(R.string.toast_folio_not_found_error);
            return;
        }
        if (_folio.getArticles().isEmpty()) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "Folio %s has no articles. Going back to the library.", _folio.getId());
            leave(R.string.toast_invalid_articles_error);
            return;
        }

        // The orientation is requested before any view is built.
        _deviceUtils.setRequestedOrientation(this, _folioViewModel.getOrientationToRequest());
        // The HUD asks for the action bar, which has to happen before the content is set.
        _hudViewController = _controllerFactory.createHudViewController(this, _folio);
        // The navigation controller must know the folio before the folio view positions it.
        _navController.setCurrentFolio(_folio);
        _folioViewController = _controllerFactory.createFolioController(_folio, this);
        // The folio controller's view becomes the whole content. findViewById below relies on it
        // containing R.id.folio_view, and the menu and back code cast it to FolioDrawerLayout.
        setContentView(_folioViewController.getView());

        FolioView folioView = (FolioView) findViewById(R.id.folio_view);
        // Only onSingleTapConfirmed is overridden, so only a confirmed single tap toggles the HUD.
        folioView.setOnDoubleTapListener(new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (_hudViewController.hudIsVisible()) {
                    _hudViewController.hideHud();
                } else {
                    _hudViewController.showHud();
                }
                // Returning true reports the tap as handled.
                return true;
            }
        });

        // Articles are parsed outward from the one that the folio opens on.
        _folioParse = _operationFactory.createFolioParseOperation(_folio, _folio.getScrollPosition().getFocusIndex());
        try {
            // A second start throws DoubleStartException, which is only logged, so the reader
            // stays open.
            _folioParse.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is null when onCreate left early for a missing folio or an empty article list.
        if (_hudViewController != null) {
            _hudViewController.showHud();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_hudViewController != null) {
            // onResume calls showHud() again when the activity comes back.
            _hudViewController.stopHudTimer();
        }
        // This is not null-checked, because injection runs before any early return in onCreate.
        _mediaManager.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each field is nulled after its release, so a repeated call skips it.
        if (_folioParse != null) {
            _folioParse.cancel();
            _folioParse = null;
        }
        if (_folioViewController != null) {
            _folioViewController.onDestroy();
            _folioViewController = null;
        }
        // reset() runs even when onCreate left early, since the manager is always injected.
        _mediaManager.reset();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_folio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both the action bar's home item and the menu back item go to the library, and finish()
        // closes this reader.
        if (id == android.R.id.home || id == R.id.back_button) {
            _navController.gotoLibrary();
            finish();
            return true;
        } else if (id == R.id.toc_button) {
            // The cast assumes the view is a FolioDrawerLayout; any other view type throws
            // ClassCastException here.
            FolioDrawerLayout drawerLayout = (FolioDrawerLayout) _folioViewController.getView();
            if (drawerLayout.isDrawerOpen()) {
                drawerLayout.closeDrawer();
            } else {
                drawerLayout.openDrawer();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open table-of-contents drawer is closed first, so only a second back press leaves the
        // reader.
        if (_folioViewController != null && ((FolioDrawerLayout) _folioViewController.getView()).isDrawerOpen()) {
            ((FolioDrawerLayout) _folioViewController.getView()).closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tells the user why the folio cannot be read and goes back to the library.
     */
    private void leave(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        Intent libraryIntent = new Intent(this, LibraryActivity.class);
        // With CLEAR_TOP, a LibraryActivity already in the task is reused and the activities above
        // it are removed, instead of a new library being stacked on top.
        libraryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(libraryIntent);
        // Finishing removes this activity, so going back from the library does not return to the
        // unreadable folio.
        finish();
    }
}
