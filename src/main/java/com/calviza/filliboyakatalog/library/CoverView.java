/*
 * setFolio and the attach and detach callbacks drive three pieces of state: signal subscriptions
 * (watch, unwatch, watchOperation), the in-flight preview request with the bitmap reference it
 * yields, and the texts set by refresh. Handlers for folio, operation and preview signals may run
 * on other threads, so they only record small facts and post work. Both refresh and the preview
 * decisions happen on the UI thread. The view owns at most one preview reference, in
 * _shownPreview. That reference is released when another preview replaces it, when the placeholder
 * returns, or, for a result that arrives late, when its request is no longer current.
 */
package com.calviza.filliboyakatalog.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.image.RefCountedBitmap;
import com.calviza.filliboyakatalog.library.operation.BaseFolioDownload;
import com.calviza.filliboyakatalog.library.operation.FolioArchive;
import com.calviza.filliboyakatalog.library.operation.FolioDownloadProgress;
import com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider;
import com.calviza.filliboyakatalog.library.preview.PreviewDescriptor;
import com.calviza.filliboyakatalog.library.preview.PreviewLoadPriority;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.purchasing.PurchasingActivity;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * One folio's cover in the library grid, inflated from R.layout.view_cover (whose root is this
 * view). It shows the cover preview, the title, the price or the folio's state, the download
 * progress, a badge for stage folios and an overflow menu (cancel a download, archive an installed
 * folio). A tap buys, downloads, updates or opens the folio, as its state allows.
 * <p>
 * The view follows its folio's changed signal and the progress and state of the folio's current
 * operation while it is attached; these arrive on any thread and are shown on the UI thread.
 */
public class CoverView extends FrameLayout implements View.OnClickListener {

    /**
     * Filled in by init through the application graph, so present from construction on and usable
     * in onClick and refresh.
     */
    @Inject
    SettingsService _settingsService;
    @Inject
    FolioOpenController _folioOpenController;

    /**
     * Null until setPreviewProvider runs; loadPreview returns early while it is null.
     */
    private FolioPreviewProvider _previewProvider;

    /**
     * The child views are looked up in onFinishInflate and are null before it, which is why
     * refresh and showPlaceholder check them.
     */
    private ImageView _coverImage;
    private TextView _coverText;
    private TextView _coverDetail;
    private ProgressBar _coverProgress;
    private View _stageBadge;
    private View _overflowButton;

    private Folio _folio = null;
    /** The operation whose signals this view follows. */
    private Operation<?> _watchedOperation = null;
    /**
     * True while _folioChangedHandler is registered on _folio's signal; it keeps setFolio, attach
     * and detach from adding or removing the handler twice.
     */
    private boolean _isWatching = false;
    /** The menu the overflow button opens, or 0 when it is hidden. */
    private int _overflowMenu = 0;

    /**
     * The request still expected to deliver a preview, or null; the done handler shows only a
     * result whose request is identical to this.
     */
    private FolioPreviewProvider.RequestFuture _previewRequest = null;
    private PreviewDescriptor _shownPreviewDescriptor = null;
    private RefCountedBitmap _shownPreview = null;
    /**
     * Each new request takes its priority from getNext, always with the IN_VIEW load reason.
     */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator =
            new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);

    /** Set while a refresh is posted and not run yet, so a burst of changes posts one. */
    private final AtomicBoolean _refreshPosted = new AtomicBoolean(false);

    public CoverView(Context context) {
        super(context);
        // Every constructor runs init, so injection happens whether the view is inflated or built
        // in code.
        init(context);
    }

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        _coverImage = (ImageView) findViewById(R.id.cover_image);
        _coverText = (TextView) findViewById(R.id.cover_text);
        _coverDetail = (TextView) findViewById(R.id.cover_detail);
        _coverProgress = (ProgressBar) findViewById(R.id.cover_progress);
        _stageBadge = findViewById(R.id.cover_stage_badge);
        _overflowButton = findViewById(R.id.cover_overflow_button);

        // A maximum of 100 matches the 0 to 100 range getPercentage returns.
        _coverProgress.setMax(100);
        _coverImage.setImageResource(R.drawable.ic_cover_placeholder);

        // Taps on the overflow button go to its own listener below and do not reach onClick.
        setOnClickListener(this);
        _overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverflowMenu();
            }
        });
    }

    /**
     * The provider the cover previews come from; set once, before the first folio.
     */
    public void setPreviewProvider(FolioPreviewProvider previewProvider) {
        _previewProvider = previewProvider;
    }

    public Folio getFolio() {
        return _folio;
    }

    /**
     * Shows the folio on this cover. Called on the UI thread.
     */
    public void setFolio(Folio folio) {
        // Compared by identity: the same folio object keeps its subscriptions and preview, but
        // refresh below still runs because the folio's state may have changed.
        if (folio != _folio) {
            // Unsubscribing must happen before _folio is replaced, since unwatch removes the
            // handler from the signal of the folio currently held.
            unwatch();
            cancelPreviewRequest();
            // Drops the previous folio's bitmap so a recycled cover never shows the old picture
            // over the new folio.
            showPlaceholder();
            _folio = folio;
            // Only an attached view subscribes; a detached one subscribes later in
            // onAttachedToWindow.
            if (isAttachedToWindow()) {
                watch();
            }
            // loadPreview itself returns early while detached or before the width is known;
            // onAttachedToWindow and onSizeChanged retry it.
            loadPreview();
        }
        refresh();
    }

    /**
     * The descriptor of a folio's cover preview for the given width: the portrait preview if the
     * folio has one, else the landscape one; null if it has neither or the width is not known yet.
     */
    static PreviewDescriptor createPreviewDescriptor(Folio folio, int width) {
        // The width is 0 before the first layout, so no descriptor can be made; onSizeChanged
        // calls loadPreview again once it is set.
        if (width <= 0) {
            return null;
        }
        // A version of at least 1 counts as having a preview. Example: portrait 0 and landscape 2
        // gives a landscape descriptor.
        if (folio.getPortraitPreviewVersion() >= 1) {
            return new PreviewDescriptor(folio, Orientation.PORTRAIT, width);
        } else if (folio.getLandscapePreviewVersion() >= 1) {
            return new PreviewDescriptor(folio, Orientation.LANDSCAPE, width);
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Nothing was followed while detached, so subscribing again, loading the preview and
        // refreshing catches up on changes missed meanwhile.
        watch();
        loadPreview();
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unsubscribes, cancels the request and releases the bitmap before the superclass runs, so
        // a detached cover holds no subscriptions and no preview reference.
        unwatch();
        cancelPreviewRequest();
        showPlaceholder();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The descriptor depends only on the width, so a change of height alone needs no new
        // preview.
        if (w != oldw) {
            loadPreview();
        }
    }

    //
    // Tapping
    //

    @Override
    public void onClick(View view) {
        // Read once into a local so every check below sees the same folio.
        final Folio folio = _folio;
        if (folio == null) {
            return;
        }

        final Operation<?> operation = folio.getCurrentStateChangingOperation();
        // The order of checks decides the action. A folio that can both be updated and viewed is
        // updated (or prompted for). The operation read above is used only in the last branch.
        if (folio.canPurchase()) {
            // Buying needs a PurchasingActivity as context; elsewhere a tap on a purchasable folio
            // does nothing.
            if (getContext() instanceof PurchasingActivity) {
                folio.purchase((PurchasingActivity) getContext());
            }
        } else if (folio.canDownload()) {
            folio.download();
        } else if (folio.canUpdate()) {
            final Boolean promptOnUpdate = _settingsService.getBoolean(SettingsService.PROMPT_ON_UPDATED_FOLIOS);
            // An unset setting gives null and counts as false, so the update starts without
            // asking.
            if (promptOnUpdate != null && promptOnUpdate) {
                confirmUpdate(folio);
            } else {
                folio.update();
            }
        } else if (folio.isViewable()) {
            _folioOpenController.openFolio(folio);
        } else if (operation instanceof BaseFolioDownload
                && (operation.isPaused() || operation.getState() == OperationState.FAILED)) {
            // A paused download, or one that stopped on an error it can recover from, goes on.
            operation.resume();
        }
    }

    private void confirmUpdate(final Folio folio) {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.alert_update_confirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        folio.update();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining reads the installed version.
                        if (folio.isViewable()) {
                            // Declining an update still opens the installed copy when the folio is
                            // viewable.
                            _folioOpenController.openFolio(folio);
                        }
                    }
                })
                .show();
    }

    private void showOverflowMenu() {
        final Folio folio = _folio;
        // _overflowMenu is 0 when refresh hid the button, so a click arriving anyway does nothing.
        if (folio == null || _overflowMenu == 0) {
            return;
        }

        final PopupMenu popupMenu = new PopupMenu(getContext(), _overflowButton);
        // The menu resource is the one chosen by the last refresh: the downloading menu or the
        // installed one.
        popupMenu.inflate(_overflowMenu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_cancel) {
                    confirmCancel(folio);
                    return true;
                } else if (item.getItemId() == R.id.menu_archive) {
                    // Archiving starts at once, while cancelling goes through a confirmation
                    // first.
                    folio.archive();
                    return true;
                }
                // Returning false leaves any other item unhandled by this listener.
                return false;
            }
        });
        popupMenu.show();
    }

    private void confirmCancel(final Folio folio) {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.alert_cancel_download_confirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The operation is read again when Yes is pressed, since the download may
                        // have finished or been replaced while the dialog was open; only a
                        // download is cancelled.
                        final Operation<?> operation = folio.getCurrentStateChangingOperation();
                        if (operation instanceof BaseFolioDownload) {
                            operation.cancel();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    //
    // State
    //

    private void refresh() {
        final Folio folio = _folio;
        // _coverText is null before inflation finishes, and without a folio there is nothing to
        // show.
        if (folio == null || _coverText == null) {
            return;
        }

        _coverText.setText(getTitle(folio));
        _stageBadge.setVisibility(folio.isStage() ? View.VISIBLE : View.GONE);

        String detail = null;
        // -1 means no progress bar; only a download sets a value from 0 to 100.
        int progress = -1;
        int overflowMenu = 0;

        final Operation<?> operation = folio.getCurrentStateChangingOperation();
        // A running download or archive outranks the folio's own flags. Example: a folio that
        // canUpdate but is downloading shows the download text and percentage.
        if (operation instanceof BaseFolioDownload) {
            final FolioDownloadProgress downloadProgress = ((BaseFolioDownload<?>) operation).getProgress();
            progress = getPercentage(downloadProgress);
            overflowMenu = R.menu.folio_cover_downloading;

            // Paused and failed downloads both read as paused, matching onClick, which resumes
            // either one.
            if (operation.isPaused() || operation.getState() == OperationState.FAILED) {
                detail = getResources().getString(R.string.cover_download_paused);
            } else if (operation.getState() == OperationState.INITIALIZED
                    || downloadProgress.getState() == FolioDownloadProgress.State.QUOTA_PENDING) {
                detail = getResources().getString(R.string.waiting_to_download);
            } else if (downloadProgress.getState() == FolioDownloadProgress.State.QUOTA
                    || downloadProgress.getState() == FolioDownloadProgress.State.ENTITLEMENT
                    || downloadProgress.getState() == FolioDownloadProgress.State.METADATA) {
                detail = getResources().getString(R.string.initialize_download);
            } else {
                detail = getResources().getString(R.string.cover_downloading);
            }
        } else if (operation instanceof FolioArchive) {
            detail = getResources().getString(R.string.cover_archiving);
        } else if (folio.canUpdate()) {
            detail = getResources().getString(R.string.cover_update_available);
        } else if (folio.canPurchase()) {
            detail = folio.getPrice();
        } else if (folio.isViewable() || folio.isInstalled()) {
            // A viewable or installed folio shows no detail text.
            detail = null;
        } else if (folio.isFree()) {
            detail = getResources().getString(R.string.cover_free);
        } else if (!Strings.isNullOrEmpty(folio.getEntitlementType())) {
            detail = getResources().getString(R.string.cover_purchased);
        } else {
            detail = folio.getPrice();
        }

        // The downloading menu takes precedence; the archive menu appears only when no download is
        // under way.
        if (overflowMenu == 0 && folio.canArchive()) {
            overflowMenu = R.menu.folio_cover_installed;
        }

        // A null detail clears the text rather than leaving the previous folio's.
        _coverDetail.setText(Strings.nullToEmpty(detail));
        if (progress >= 0) {
            _coverProgress.setProgress(progress);
            _coverProgress.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift as
            // downloads start and end.
            _coverProgress.setVisibility(View.INVISIBLE);
        }
        // Stored for showOverflowMenu, which opens this menu and ignores clicks while it is 0.
        _overflowMenu = overflowMenu;
        _overflowButton.setVisibility(overflowMenu != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The TitleDisplayProperty setting picks the text: "PublicationName" shows the magazine
     * title, anything else (or no setting) the folio number; an empty one falls back to the other.
     */
    private String getTitle(Folio folio) {
        // equals is called on the constant, so a null setting gives false and the folio number
        // comes first.
        final boolean showPublicationName = SettingsService.TITLE_PUBLICATION_NAME.equals(_settingsService.getString(SettingsService.TITLE_DISPLAY_PROPERTY));
        final String first = showPublicationName ? folio.getMagazineTitle() : folio.getFolioNumber();
        final String second = showPublicationName ? folio.getFolioNumber() : folio.getMagazineTitle();
        // Example: with the publication name chosen, an empty magazine title and folio number
        // "12", the result is "12"; if both are empty it is "".
        return Strings.isNullOrEmpty(first) ? Strings.nullToEmpty(second) : first;
    }

    private static int getPercentage(FolioDownloadProgress progress) {
        // The total is the total bytes, else the requested bytes when that is not positive; with
        // neither positive the result is 0.
        long total = progress.getTotalBytes();
        if (total <= 0) {
            total = progress.getTotalRequestedBytes();
        }
        if (total <= 0) {
            return 0;
        }
        // Multiplies before dividing in long so no precision is lost: 30 of 120 bytes gives 25,
        // and 999 of 1000 gives 99. The result is clamped to 0 to 100.
        return (int) Math.max(0, Math.min(100, progress.getBytesDownloaded() * 100 / total));
    }

    private void postRefresh() {
        // getAndSet lets only the caller that turns the flag from false to true post, so a burst
        // of progress dispatches queues a single refresh.
        if (!_refreshPosted.getAndSet(true)) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before refresh, so a change arriving during refresh
                    // posts again instead of being lost.
                    _refreshPosted.set(false);
                    refresh();
                }
            });
        }
    }

    //
    // Signals
    //

    private void watch() {
        if (_folio != null && !_isWatching) {
            _isWatching = true;
            _folio.getChangedSignal().add(_folioChangedHandler);
            // Also follows the folio's current operation, so its progress and state changes
            // trigger refreshes.
            watchOperation(_folio.getCurrentStateChangingOperation());
        }
    }

    private void unwatch() {
        if (_folio != null && _isWatching) {
            _isWatching = false;
            _folio.getChangedSignal().remove(_folioChangedHandler);
            // Passing null removes the handlers from whatever operation was followed.
            watchOperation(null);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private synchronized void watchOperation(Operation<?> operation) {
        // Same operation as before: nothing changes, so the handler is never added twice.
        if (_watchedOperation != operation) {
            if (_watchedOperation != null) {
                ((Operation) _watchedOperation).getProgressSignal().remove(_operationHandler);
                ((Operation) _watchedOperation).getStateChangeSignal().remove(_operationHandler);
            }
            _watchedOperation = operation;
            if (operation != null) {
                ((Operation) operation).getProgressSignal().add(_operationHandler);
                ((Operation) operation).getStateChangeSignal().add(_operationHandler);
            }
        }
    }

    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
            boolean previewChanged = false;
            for (PropertyChange<Folio> change : changes) {
                final String propertyName = change.getPropertyName();
                // The folio started or finished an operation, so the followed operation is
                // switched right away on the dispatching thread.
                if (propertyName.equals(Folio.CURRENT_STATE_CHANGING_OPERATION)) {
                    final Folio folio = change.getChangedObject();
                    // A dispatch can arrive after unwatch or after setFolio moved to another
                    // folio; the check keeps such a late dispatch from subscribing to an operation
                    // that is no longer this cover's.
                    if (_isWatching && folio == _folio) {
                        watchOperation(folio.getCurrentStateChangingOperation());
                    }
                } else if (propertyName.equals(Folio.PORTRAIT_PREVIEW_VERSION) || propertyName.equals(Folio.LANDSCAPE_PREVIEW_VERSION)) {
                    previewChanged = true;
                }
            }
            if (previewChanged) {
                // loadPreview touches views and request state, so it is posted to the UI thread
                // rather than run on the dispatching thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadPreview();
                    }
                });
            }
            // Every dispatch refreshes, since any property may change the title, detail text or
            // menu.
            postRefresh();
        }
    };

    @SuppressWarnings("rawtypes")
    private final Signal.Handler _operationHandler = new Signal.Handler() {
        @Override
        public void onDispatch(Object operation) {
            postRefresh();
        }
    };

    //
    // Preview
    //

    private void loadPreview() {
        if (_folio == null || _previewProvider == null || !isAttachedToWindow()) {
            return;
        }

        final PreviewDescriptor previewDescriptor = createPreviewDescriptor(_folio, getWidth());
        // PreviewDescriptor equality decides whether a fetch is needed; a descriptor equal to the
        // one shown needs nothing.
        if (previewDescriptor == null || previewDescriptor.equals(_shownPreviewDescriptor)) {
            return;
        }
        // The same descriptor is already being fetched, so that request is kept rather than
        // restarted.
        if (_previewRequest != null && previewDescriptor.equals(_previewRequest.getPreviewDescriptor())) {
            return;
        }

        // Any request for an older descriptor is dropped first; if its result still arrives, the
        // done handler releases it because it no longer matches _previewRequest.
        cancelPreviewRequest();
        final RefCountedBitmap cachedPreview = _previewProvider.getCachedPreview(previewDescriptor);
        if (cachedPreview != null) {
            showPreview(previewDescriptor, cachedPreview);
        } else {
            _previewRequest = _previewProvider.getPreviewFuture(previewDescriptor, _priorityGenerator.getNext());
            // The done handler is added before submit, so it is in place before the request can
            // finish.
            _previewRequest.getDoneSignal().add(_previewDoneHandler);
            _previewProvider.submit(_previewRequest);
        }
    }

    private void cancelPreviewRequest() {
        if (_previewRequest != null) {
            // The handler is removed before cancelling, and cancel(false) lets a load already
            // running finish without interruption.
            _previewRequest.getDoneSignal().remove(_previewDoneHandler);
            _previewRequest.cancel(false);
            _previewRequest = null;
        }
    }

    /**
     * Takes over the caller's reference to the preview; the one shown before is released.
     */
    private void showPreview(PreviewDescriptor previewDescriptor, RefCountedBitmap preview) {
        final RefCountedBitmap previous = _shownPreview;
        // The new bitmap is set before the previous one is released, so the ImageView never holds
        // a released bitmap.
        _coverImage.setImageBitmap(preview.getBitmap());
        _shownPreview = preview;
        _shownPreviewDescriptor = previewDescriptor;
        if (previous != null) {
            previous.release();
        }
    }

    private void showPlaceholder() {
        // The image view is null before inflation finishes, but a held reference must still be
        // released.
        if (_coverImage != null) {
            _coverImage.setImageResource(R.drawable.ic_cover_placeholder);
        }
        if (_shownPreview != null) {
            _shownPreview.release();
            _shownPreview = null;
        }
        // Clearing the descriptor makes the next loadPreview fetch again, even for the same folio
        // and width.
        _shownPreviewDescriptor = null;
    }

    /**
     * Runs on the provider's thread; the result is shown on the UI thread if the request is still
     * this view's, and released otherwise.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture request) {
            final RefCountedBitmap preview;
            try {
                preview = request.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get cleared, and shows nothing.
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                // A failed load is logged and the cover keeps its placeholder.
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to load the preview %s", request.getPreviewDescriptor());
                return;
            }
            if (preview == null) {
                // No bitmap, so the placeholder stays.
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread because only there does _previewRequest change. A
                    // result whose request was cancelled or replaced is released instead of shown,
                    // so its reference is not leaked.
                    if (request == _previewRequest) {
                        // Cleared so loadPreview sees no request in flight; the shown descriptor
                        // now prevents fetching the same preview again.
                        _previewRequest = null;
                        showPreview(request.getPreviewDescriptor(), preview);
                    } else {
                        preview.release();
                    }
                }
            });
        }
    };
}
