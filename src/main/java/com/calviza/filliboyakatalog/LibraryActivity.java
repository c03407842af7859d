/*
 * Shows the library of folio covers in a grid and drives sign-in, subscription, privacy and about
 * actions from its options menu. The constructor injects services from the application graph.
 * onCreate lays out the views, registers four signal handlers with the library model, network and
 * authentication sources, and binds the cover adapter; onDestroy removes the same handlers.
 * onStart and onStop pair up to create and tear down the preview caching strategy. Handlers make
 * their view changes through runOnUiThread and share the _libraryUpdateNeeded and
 * _optionsMenuCreated flags with the lifecycle methods.
 */
package com.calviza.filliboyakatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.auth.AuthProgressDialogFactory;
import com.calviza.filliboyakatalog.auth.AuthenticationFragment;
import com.calviza.filliboyakatalog.auth.AuthenticationHandlerFactory;
import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.library.CoverAdapter;
import com.calviza.filliboyakatalog.library.CoverGridView;
import com.calviza.filliboyakatalog.library.LibraryInfoView;
import com.calviza.filliboyakatalog.library.PreviewCachingStrategy;
import com.calviza.filliboyakatalog.library.PreviewCachingStrategyFactory;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.model.LibraryViewModel;
import com.calviza.filliboyakatalog.library.operation.LibraryUpdate;
import com.calviza.filliboyakatalog.library.operation.SignOut;
import com.calviza.filliboyakatalog.library.operation.Subscribe;
import com.calviza.filliboyakatalog.library.operation.exceptions.DistributionException;
import com.calviza.filliboyakatalog.library.operation.exceptions.PurchasingException;
import com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.placeholder.SdcardBrowserActivity;
import com.calviza.filliboyakatalog.purchasing.PurchasingActivity;
import com.calviza.filliboyakatalog.purchasing.PurchasingService;
import com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.ExternalIntentHandler;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.UriUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.util.List;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity {

    /**
     * Fragment tag that showAuthentication uses to detect a sign-in dialog that is already open.
     */
    public static final String AUTH_DIALOG_TAG = "authDialog";

    /**
     * These are filled in by the inject call in the constructor, before any lifecycle callback
     * uses them.
     */
    @Inject
    LibraryModel _libraryModel;
    @Inject
    LibraryViewModel _libraryViewModel;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    PreviewCachingStrategyFactory _cachingStrategyFactory;
    @Inject
    FolioPreviewProvider _previewProvider;
    @Inject
    SettingsService _settingsService;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    private CoverGridView _gridView;
    /**
     * Recreated in each onStart and cleared in onStop; it serves as both the adapter's data-set
     * observer and the grid's scroll listener.
     */
    private PreviewCachingStrategy _cachingStrategy = null;
    private ProgressBar _progressBar;
    /**
     * True from each onStart until a LibraryUpdate ends in the COMPLETED state; while it is true,
     * regaining a connection triggers another update.
     */
    private boolean _libraryUpdateNeeded = true;
    /**
     * Set once onCreateOptionsMenu has run, so menu refreshes requested by signal handlers are
     * skipped before a menu exists.
     */
    private boolean _optionsMenuCreated = false;

    /**
     * Inflated only when the settings mark this as the content viewer; otherwise it stays null.
     */
    private LibraryInfoView _libraryInfoView;

    public LibraryActivity() {
        super();

        // Field injection happens here, before onCreate, so every injected service is available to
        // the lifecycle methods.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure the activity lands here only as the root of its task
        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
        } else {
            _deviceUtils.setRequestedOrientation(this, SupportedOrientations.PORTRAIT_ONLY);

            // init must run before the adapter is set, because it looks up _gridView.
            init();

            // Registering here and removing in onDestroy keeps the handlers attached for the whole
            // life of the activity, including while it is stopped.
            _libraryModel.getChangedSignal().add(_libraryChangeHandler);
            _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
            _authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
            _libraryModel.getChangedSignal().add(_subscribedChangeHandler);

            // The adapter is built over the view model's displayable-folio list, and
            // updateDisplayableFolios is called before the grid receives the adapter.
            final CoverAdapter adapter = new CoverAdapter(this,
                    _libraryViewModel,
                    _previewProvider,
                    _libraryViewModel.getDisplayableFolios());

            _libraryViewModel.updateDisplayableFolios();

            _gridView.setAdapter(adapter);
        }
    }

    protected void onStart() {
        super.onStart();

        // Reset on every start so that a network reconnection can retry the update until one
        // completes.
        _libraryUpdateNeeded = true;

        // An update starts only when no other state-changing operation is running, so it does not
        // overlap a sign-out, a subscribe or an earlier update.
        if (_libraryModel.getCurrentStateChangingOperation() == null) {
            _libraryModel.update();
        }

        // A fresh strategy is made on each start because onStop drops the previous one.
        _cachingStrategy = _cachingStrategyFactory.create(_gridView);
        _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(_cachingStrategy);
    }

    protected void onStop() {
        super.onStop();

        // Listeners are detached before the strategy is dropped, so the adapter and the grid hold
        // no reference to it.
        _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(null);

        _cachingStrategy = null;
        // Preview memory and bitmap resources are released while the activity is stopped, and
        // onStart rebuilds caching.
        _previewProvider.stopCachingAndClearMemoryCache();
        _bitmapFactory.releaseResources();
    }

    @Override
    protected void onDestroy() {
        _libraryModel.getChangedSignal().remove(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
        _libraryModel.getChangedSignal().remove(_subscribedChangeHandler);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.getMenuInflater().inflate(R.menu.activity_library, menu);

        // The sign-in entry is removed when there is no integrator id but an account id is set;
        // any other combination keeps it.
        if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId")) &&
                !Strings.isNullOrEmpty(_settingsService.getString("AccountId"))) {
            menu.removeItem(R.id.menu_authenticate);
        }

        // Without a default subscription SKU the subscribe entry is dropped.
        if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription"))) {
            menu.removeItem(R.id.menu_subscribe);
        }

        final String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
        // The privacy entry stays only for a URI that is valid and is not a file URI.
        if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl)) {
            menu.removeItem(R.id.menu_privacy_policy);
        }

        menu.removeItem(R.id.menu_sdcard_browser);
        menu.removeItem(R.id.menu_update_library);

        // From here on, the invalidateOptionsMenu calls driven by the handlers take effect.
        _optionsMenuCreated = true;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // findItem returns null for entries removed in onCreateOptionsMenu, which is why both
        // lookups are null-checked.
        final MenuItem authenticationMenuItem = menu.findItem(R.id.menu_authenticate);
        if (authenticationMenuItem != null) {
            if (_libraryModel.isSignedIn()) {
                authenticationMenuItem.setTitle(this.getResources().getString(R.string.authenticationTitleSignedIn));
            } else {
                authenticationMenuItem.setTitle(this.getResources().getString(R.string.authenticationTitleSignedOut));
            }
        }

        final MenuItem subscribeMenuItem = menu.findItem(R.id.menu_subscribe);
        if (subscribeMenuItem != null) {
            // The subscribe entry is hidden while a subscription is active and shown otherwise.
            if (_libraryModel.isCurrentlySubscribed()) {
                subscribeMenuItem.setVisible(false);
            } else {
                subscribeMenuItem.setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The authenticate entry toggles: a signed-in user is signed out, and anyone else gets the
        // sign-in dialog.
        if (item.getItemId() == R.id.menu_authenticate) {
            if (_libraryModel.isSignedIn()) {
                _libraryModel.signOut();
            } else {
                showAuthentication();
            }
        } else if (item.getItemId() == R.id.menu_subscribe) {
            showSubscription();
        } else if (item.getItemId() == R.id.menu_privacy_policy) {
            // The URL is read again from settings at click time; it was validated when the menu
            // was built.
            final Uri privacyPolicyUri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
            _externalIntentHandler.handleUriWithAnalytics(privacyPolicyUri, null, OverlayType.APPLICATION);
        } else if (item.getItemId() == R.id.menu_about) {
            showAboutDialog();
        } else if (item.getItemId() == R.id.menu_sdcard_browser) {
            final Intent i = new Intent(this, SdcardBrowserActivity.class);
            startActivityForResult(i, 0);
        } else if (item.getItemId() == R.id.menu_update_library) {
            _libraryModel.update();
        }

        // The parent's handler runs afterwards for every item, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    public void showAuthentication() {
        // The tag check prevents a second dialog. executePendingTransactions makes the new
        // fragment findable at once, so a quick second call also sees it.
        if (this.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG) == null) {
            final AuthenticationFragment authDialogFragment = new AuthenticationFragment();
            authDialogFragment.init(_libraryModel, this._authenticationHandlerFactory,
                    this._authProgressDialogFactory, _networkUtils, _settingsService, _externalIntentHandler);
            authDialogFragment.show(getFragmentManager(), LibraryActivity.AUTH_DIALOG_TAG);
            this.getFragmentManager().executePendingTransactions();
        }
    }

    public void showSubscription() {
        // The purchase runs on the background executor, not the UI thread. An ERROR response is
        // only logged; any other response is passed with the SKU to the library model's subscribe.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String subscriptionSku = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");

                    final PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(LibraryActivity.this, subscriptionSku, "");
                    if (response.response == PurchasingService.Response.ERROR) {
                        DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
                    } else {
                        _libraryModel.subscribe(subscriptionSku, response);
                    }
                } catch (final Exception e) {
                    // Any exception from the purchase or the subscribe call is caught and logged,
                    // so nothing propagates out of the executor task.
                    DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
                }
            }
        });
    }

    private void showAboutDialog() {

        // Example: the magazine id, a blank line, then the client version string, or "v" plus the
        // compact viewer version when that string is empty. For the content viewer, another blank
        // line and the disclosure text follow.
        String message = this.getResources().getString(R.string.magazineId) + "\n\n";

        final String versionInfo = _deviceUtils.getClientVersion();

        if (!versionInfo.isEmpty()) {
            message += versionInfo;
        } else {
            message += "v" + MainApplication.VIEWER_VERSION.toCompactString();
        }

        if (_settingsService.isAdobeContentViewer()) {
            message += "\n\n";

            message += this.getResources().getString(R.string.third_party_disclosure);
        }

        // The dialog is attached to whatever activity MainApplication reports as current, which
        // need not be this one; when there is none, the failure is only logged.
        final Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            new AlertDialog.Builder(currentActivity)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_ok, null)
                    .show();
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
        }
    }

    private void alert(final int messageId) {
        // Posted to the UI thread because it is called from signal handlers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A message id of 0 means there is no message, so no dialog is shown.
                if (messageId != 0) {
                    new AlertDialog.Builder(LibraryActivity.this)
                            .setMessage(messageId)
                            .setPositiveButton(R.string.alert_ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * Reacts to library model changes. When a state-changing operation is set, it shows the
     * progress bar and hooks up completion handling. When subscription state changes, it refreshes
     * the menu.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

        @Override
        public void onDispatch(final List<PropertyChange<LibraryModel>> changes) {
            for (final PropertyChange<LibraryModel> change : changes) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    // The operation is read from the model rather than from the change, so it is
                    // whatever is current at dispatch; a null operation matches none of the
                    // instanceof checks and does nothing.
                    final Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();

                    if (currentOperation instanceof LibraryUpdate ||
                            currentOperation instanceof SignOut ||
                            currentOperation instanceof Subscribe) {
                        // The done handler attached here hides the progress bar again and rechecks
                        // the info view when the operation finishes.
                        currentOperation
                                .getWorkDoneSignal()
                                .addOnce(_libraryOperationDoneHandler);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // Subscribe operations also get the handler that turns a purchasing failure
                    // into an alert.
                    if (currentOperation instanceof Subscribe) {
                        ((Subscribe) currentOperation)
                                .getWorkDoneSignal()
                                .addOnce(_subscribeExceptionHandler);
                    }
                }

                if (change.getPropertyName().equals("isCurrentlySubscribed")) {
                    workaroundMenuPrerendering();
                }
            }
        }

    };

    /**
     * Only a PurchasingException produces an alert, using the message id the exception carries;
     * successes and other failures show nothing.
     */
    private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            final Throwable t = operation.getThrowable();
            if (t instanceof PurchasingException) {
                final int messageId = ((PurchasingException) t).getAlertMessageId();
                alert(messageId);
            }
        }
    };

    private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(final NetworkInfo networkInfo) {
            // Example: after onStart sets the flag and an update fails, the flag stays true, so
            // the next connected NetworkInfo with no operation running starts another update. A
            // null or disconnected info is ignored.
            if (_libraryUpdateNeeded && networkInfo != null && networkInfo.isConnected() && _libraryModel.getCurrentStateChangingOperation() == null) {
                _libraryModel.update();
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            // Only LibraryUpdate results change state here: COMPLETED clears the retry flag, and a
            // DistributionException with INVALID_TICKET signs the user out.
            if (operation instanceof LibraryUpdate) {
                if (operation.getState() == OperationState.COMPLETED) {
                    _libraryUpdateNeeded = false;
                } else {
                    final Throwable t = operation.getThrowable();
                    if (t instanceof DistributionException
                            && ((DistributionException) t).getErrorCode() == DistributionException.INVALID_TICKET) {
                        _libraryModel.signOut();
                    }
                }
            }

            // For every operation this handler is attached to, the progress bar is hidden and the
            // info view rechecked on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _progressBar.setVisibility(View.INVISIBLE);
                    setupLibraryInfoView();
                }
            });
        }
    };

    private void init() {
        // The layout must be set before the findViewById calls, and initLibraryInfoView needs
        // activity_frame from it.
        super.setContentView(R.layout.activity_library);

        _progressBar = (ProgressBar) findViewById(R.id.activity_bar);
        _progressBar.setIndeterminate(true);
        _gridView = (CoverGridView) findViewById(R.id.gridview);

        initLibraryInfoView();
    }

    /**
     * Any authentication change refreshes the menu titles and the info view's visibility.
     */
    private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean isAuthenticated) {
            workaroundMenuPrerendering();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupLibraryInfoView();
                }
            });
        }
    };

    /**
     * Registered on the same model signal as _libraryChangeHandler, and likewise refreshes the
     * menu when isCurrentlySubscribed changes.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<LibraryModel>> changes) {
            for (final PropertyChange<LibraryModel> change : changes) {
                if (change.getPropertyName().equals("isCurrentlySubscribed")) {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

    /**
     * Forces onPrepareOptionsMenu to run again on the UI thread, so the sign-in title and
     * subscribe visibility match the current state. It is skipped until the menu has been created.
     */
    private void workaroundMenuPrerendering() {
        if (_optionsMenuCreated) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }
    }

    private void initLibraryInfoView() {
        // The info view is added into activity_frame only for the content viewer.
        // setupLibraryInfoView checks the same setting, so the null view is not touched otherwise.
        if (_settingsService.isAdobeContentViewer()) {
            final FrameLayout activityFrame = (FrameLayout) findViewById(R.id.activity_frame);
            getLayoutInflater().inflate(R.layout.view_library_info, activityFrame);

            _libraryInfoView = (LibraryInfoView) findViewById(R.id.library_info_view);
            _libraryInfoView.setOnLinkClickListener(_onLinkClickListener);

            setupLibraryInfoView();
        }
    }

    private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() {
        @Override
        public void onClick(final String uri) {
            // The acv:signIn link opens the sign-in dialog; any other link is opened with an
            // ACTION_VIEW intent.
            if (uri.equals("acv:signIn")) {
                showAuthentication();
            } else {
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(i);
            }
        }
    };

    private void setupLibraryInfoView() {
        if (_settingsService.isAdobeContentViewer()) {
            // Example: a signed-out user with an empty folio list sees the view; being signed in
            // or having at least one folio hides it.
            if (_authenticationProvider.isAuthenticated() || !_libraryModel.getFolios().isEmpty()) {
                _libraryInfoView.setVisibility(View.INVISIBLE);
            } else {
                _libraryInfoView.setVisibility(View.VISIBLE);
            }
        }
    }

}
