/*
 * A WebView base that loads one content URI and decides, gesture by gesture, whether touch input
 * goes to the page or to a shared FolioViewGestureDetector. Construction injects dependencies,
 * configures settings, installs a JavaScript interface and both clients, and keeps the view hidden
 * until a page finishes. onTouchEvent keeps copies of each gesture's down and up events.
 * routeEvent sends events to the central detector while the target is UNKNOWN or CENTRAL, and to
 * the page once it is WEBVIEW, replaying the held down first. The load methods toggle _hasLoaded
 * and report readiness to the lifecycle delegate, which must be set before loading.
 */
package com.calviza.filliboyakatalog.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.content.overlays.MotionEventCache;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnDoubleTapListener;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnGestureListener;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener;
import com.calviza.filliboyakatalog.folioview.gesture.VisibilityOverrider;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.UriUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.web.DpsWebChromeClient;
import com.calviza.filliboyakatalog.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Abstract base-class for a WebView that is able to load and display arbitrary
 * webpages for use as EPUB content.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView
implements VisibilityOverrider, MotionEventCache, IContent, HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * URL to reset the displayed content to an empty state.
     */

    public static final String RESET_URL = "about:blank";


    /**
     * The {@link OnGestureListener} used for local gesture detection.
     */

    protected OnGestureListener.SimpleOnGestureListener _localGestureListener = null;

    /**
     * The {@link IContentLifecycle} delegate for this content. We pass all call
     * chain lifecycle calls to the delegate and assume the popin to be visible
     * by default.
     */

    protected IContentLifecycle _lifecycleDelegate = null;

    /**
     * Flag indicating whether or not the content should be scaled to fit. This
     * is typically the state of this flag. This flag is honored on next
     * invocation of {@link #loadContent()}.
     **/

    protected boolean _scaleContentToFit = true;

    /**
     * Flag indicating whether the content displayed should have a transparent
     * background.
     */

    protected boolean _useTransparentBackground = false;

    /**
     * Flag indicating whether user interaction is enabled with this content.
     */

    protected boolean _userInteractionEnabled = true;

    /**
     * Reference to the URI of this content.
     */

    protected Uri _uri = null;


    /**
     * Indicates if this DpsAbstractWebView object has had internal content
     * loaded.
     */

    protected boolean _hasLoaded = false;

    /**
     * Flag indicating if the down event that triggered gesture recognition has
     * been sent to the WebView. We do this to make sure that the down event
     * that preceded the gesture that made it to the central thread is not
     * deferred and still gets sent to the WebView.
     */

    protected boolean _hasSentDownToWebView = false;


    /**
     * Reset to UNKNOWN on every ACTION_DOWN and set to CENTRAL when a second finger lands; other
     * classes change it through setGestureTarget.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;


    /**
     * A private copy made with MotionEvent.obtain; it is recycled when the next down arrives,
     * unless a caller has taken it through retrieveLatestDownEventForConsumption.
     */
    private MotionEvent _latestDownEvent = null;

    /**
     * Copy of the current gesture's up event, cleared to null at each new down until that
     * gesture's up arrives.
     */
    private MotionEvent _latestUpEvent = null;


    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;

    @Inject
    protected NetworkUtils _networkUtils;

    /**
     * Must be injected before initViews runs, since initViews calls applyViewerConfig on it.
     */
    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    protected SignalFactory _signalFactory;


    public DpsAbstractWebView(final Context context, final String name) {
        super(context);

        // Stays hidden until onPageFinished calls makeVisible, so the page is not shown while it
        // loads.
        setVisibility(View.INVISIBLE);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        // initViews uses _webViewUtils, so it must stay after the inject call.
        initViews(name);

        _localGestureListener = new DpsWebViewGestureListener(this);

    }

    /**
     * Returns true for every event while interaction is enabled, even if the page ignores it; when
     * interaction is disabled it returns false and nothing is recorded or routed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        /* This private double-dispatcher routes the event to the WebView or the
         * CGD. Also, this deals with internally recording important event data
         * such as the down & up events that trigger the gesture.
         */

        // If the users are allowed to interact
        boolean consumed = false;
        if (_userInteractionEnabled) {

            int action = event.getActionMasked();
            // Check if it is a secondary pointer touched. If so, then immediately route now to central gesture detector
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                _gestureTarget = GestureTarget.CENTRAL;
            }

            int[] ourLocation = new int[2];
            getLocationOnScreen(ourLocation);
            // A new down starts a new gesture: old copies are dropped and the target reset to
            // UNKNOWN before routing, so the down itself always reaches the central detector
            // first.
            if (action == MotionEvent.ACTION_DOWN) {
                resetGestureState(event, ourLocation);
            } else if (action == MotionEvent.ACTION_UP) {
                // Retrieve a duplicate of this up event for later insertion into the webview
                // (if not consumed by javascript and not consumed as a gesture)
                setLatestUpEvent(MotionEvent.obtain(event));
            }

            // Logging only
            DpsLog.d(DpsLogCategory.WEBVIEW, "TOUCH EVENT [%d] [%f, %f]; RAW:[%f, %f] Action=%d",
                    event.hashCode(), event.getX(), event.getY(), event.getRawX(), event.getRawY(), action);
            DpsLog.d(DpsLogCategory.WEBVIEW,
                    "SCROLL DETAILS sX=%d, sY=%d hSE=%d, hSO=%d; hSR=%d; vSE=%d, vSO=%d, vSR=%d",
                    getScrollX(), getScrollY(),
                    computeHorizontalScrollExtent(),
                    computeHorizontalScrollOffset(),
                    computeHorizontalScrollRange(),
                    computeVerticalScrollExtent(),
                    computeVerticalScrollOffset(),
                    computeVerticalScrollRange()
            );
            DpsLog.d(DpsLogCategory.WEBVIEW,"ABOUT TO SEND TO GT=%s", _gestureTarget);

            // routeEvent may rewrite this event's coordinates to screen values; the cached copies
            // are taken before that, so they keep view-local coordinates.
            routeEvent(event);
            consumed = true;
        }
        return consumed;
    }

    /**
     * Returns WebView's last remembered down event and clears out that down event.
     *
     * @return last remembered down event.
     */
    @Override
    public MotionEvent retrieveLatestDownEventForConsumption() {
        // The caller takes ownership; clearing the field stops resetGestureState from recycling an
        // event the caller still holds.
        MotionEvent ret = getLatestDownEvent();
        setLatestDownEvent(null);
        return ret;
    }

    /**
     * Returns WebView's last remembered up event and clears out that up event.
     *
     * @return last remembered up event.
     */
    @Override
    public MotionEvent retrieveLatestUpEventForConsumption() {
        // Same ownership transfer as the down event: the caller now owns the returned copy.
        MotionEvent ret = getLatestUpEvent();
        setLatestUpEvent(null);
        return ret;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    /**
     * Returns the same listener object as getOnGestureListener, the one built in the constructor.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Only SOFTWARE and HARDWARE are forwarded; LAYER_TYPE_NONE or any other value returns false
     * and leaves the current layer type unchanged.
     */
    @Override
    public boolean setLayerType(final int layerType) {
        boolean supported = false;
        if ((layerType == View.LAYER_TYPE_SOFTWARE) || (layerType == View.LAYER_TYPE_HARDWARE)) {
            super.setLayerType(layerType, null);
            supported = true;
        }

        return supported;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        return 0;
    }


    @Override
    public boolean actingVisible() {
        return true;
    }

    /**
     * Sends the passed {@link android.view.MotionEvent} to the WebView.
     *
     * @param event The MotionEvent to send.
     */
    public void consumeTouchEvent(final MotionEvent event) {
        // Calls WebView's own handler directly and skips onTouchEvent's routing, so the event
        // reaches the page without being cached or rerouted.
        super.onTouchEvent(event);
    }

    /**
     * Send the cached down and up events that occurred for the single tap that
     * was just determined. This is a shortcut method for
     * {@link #consumeTouchEvent(MotionEvent)}.
     */
    public void consumeSingleTap() {
        // Both cached events must be present; after a retrieve...ForConsumption call, or before
        // any touch, the matching field is null. _hasSentDownToWebView is not set here.
        consumeTouchEvent(getLatestDownEvent());
        consumeTouchEvent(getLatestUpEvent());
        // Do not send up later
    }

    /**
     * Send the latest down event to the WebView. This is a shortcut for
     * {@link #consumeTouchEvent(MotionEvent)}.
     */
    public void consumeDownEvent() {
        // Shares the flag with routeEvent, so the down reaches the page at most once per gesture
        // whichever path sends it first; resetGestureState clears the flag at the next down.
        if (!_hasSentDownToWebView) {
            consumeTouchEvent(getLatestDownEvent());
            _hasSentDownToWebView = true;
            // Will still send the up later
        }
    }

    /**
     * Gets the value indicating whether user interaction is enabled for this
     * DpsAbstractWebView instance.
     *
     * @return True if user interaction is enabled. False otherwise.
     */
    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    /**
     * Gets the {@link GestureTarget} of this {@link DpsAbstractWebView}.
     *
     * @return The current GestureTarget.
     */
    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    /**
     * Sets the {@link GestureTarget} of this {@link DpsAbstractWebView}. This
     * method should generally not be called outside of the underlying Viewer
     * component due to the risk of creating a zombie or broken gesture state.
     *
     * @param gestureTarget The new GestureTarget.
     */
    public void setGestureTarget(final GestureTarget gestureTarget) {
        _gestureTarget = gestureTarget;
    }

    /**
     * Returns the latest down MotionEvent received by the WebView. This can be null if no down
     * event has occurred. Do not mess with the returned MotionEvent.
     *
     * @return The latest down MotionEvent received by WebView.
     */
    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    /**
     * These getters expose View's protected scroll measurements in pixels: extent is the visible
     * part, offset the scrolled position and range the full content size.
     */
    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    /**
     * Called by DpsWebViewClient.onPageFinished for every page except RESET_URL.
     */
    public void onPageFinished() {
        makeVisible();
    }


    /**
     * Passing the same values as old and new position gives scroll listeners the current position
     * without any actual movement.
     */
    void makeVisible() {
        setVisibility(View.VISIBLE);

        // Notify listeners of the current scroll position now that we are visible
        onScrollChanged(getScrollX(),
                getScrollY(),
                getScrollX(),
                getScrollY());
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Checks if the content is currently resolvable. If so, the
     * WebView is instructed to load the content.
     * </p>
     */
    public boolean loadContent() {
        // Returns true whenever a load was attempted because _hasLoaded was false, even if the URI
        // could not be resolved; returns false if content was already loaded.
        boolean ret = false;

        DpsLog.d(DpsLogCategory.WEBVIEW,"loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        if (!_hasLoaded) {
            // Honor the scale to fit and transparency flags
            if (_scaleContentToFit) {
                // These settings are only switched on; clearing _scaleContentToFit after an
                // earlier load does not switch them back off.
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }
            if (_useTransparentBackground) {
                setBackgroundColor(Color.TRANSPARENT);
                // Only on API 15 does a transparent background also force a software layer,
                // through View's two-argument setLayerType rather than this class's one-argument
                // override.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            // Only load URIs that can be resolved
            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                // Load the supplied content
                String uriString = _uri.toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uriString);
                loadUrl(uriString);

                // Set only after loadUrl is issued; an unresolvable URI leaves it false, so the
                // next loadContent tries again.
                _hasLoaded = true;
            }

            ret = true;
        }

        // _lifecycleDelegate starts null, so a subclass must assign it before any load or unload
        // call; readiness is reported even when nothing was loaded.
        _lifecycleDelegate.setReadyToDisplay(true);
        return ret;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Instructs the WebView to reload the content. This presently just triggers
     * a load of the content URI.
     * </p>
     */
    public void reloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW,"reloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // Ensure we load the content
        forceNextReload();
        // With the flag cleared, loadContent reapplies the settings and calls loadUrl for the same
        // URI over the current page, without unloading first.
        loadContent();
    }

    /**
     * Normally the DpsAbstractWebView will only perform loadUrl() once.  Calling forceNextReload() re-enables
     * permission to reload the page on the next call to loadContent().
     */
    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW,"forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _hasLoaded = false;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Asynchronously navigates the WebView to an empty HTML document. In
     * addition, the lifecycle state is updated to reflect the change.
     * </p>
     */
    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW,"unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // DpsWebViewClient skips onPageFinished for RESET_URL, so the view stays hidden until a
        // later real page finishes.
        setVisibility(View.INVISIBLE);
        loadUrl(RESET_URL);
        // Clearing the flag lets the next loadContent load _uri again.
        _hasLoaded = false;
        _lifecycleDelegate.setReadyToDisplay(false);
    }

    /**
     * Supporting method for action listeners to set down event.
     *
     * @param event the latest down event.
     */
    private void setLatestDownEvent(final MotionEvent event) {
        _latestDownEvent = event;
    }

    /**
     * Gets the latest up event from this WebView. This can be null if no up events have occurred.
     *
     * @return the latest up event
     */
    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    /**
     * Supporting method for action listeners to set up event.
     *
     * @param event the latest up event.
     */
    private void setLatestUpEvent(final MotionEvent event) {
        _latestUpEvent = event;
    }

    /**
     * Initializes webview to function within viewer.
     * @param name name passed to the JavaScript interface.
     */
    @SuppressLint("NewApi")
    public void initViews(final String name) {

        // Apply default web view parameters
        _webViewUtils.applyViewerConfig(this);

        // Universal access from file URLs is turned off on Jelly Bean and later, where the setting
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // Add JavaScript interfaces
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // Page scripts reach this object through the global name _adobedps_native_overlay; the
        // name argument is passed to the interface object, not used as the script-side name.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), name), "_adobedps_native_overlay");

        // Custom WebView client to hook the JS API
        setWebViewClient(new DpsWebViewClient());
        // Each view gets its own client instances; DpsWebViewClient injects its NetworkUtils in
        // its constructor.
        setWebChromeClient(new DpsWebChromeClient());
    }

    /**
     * Routes the pending event to the appropriate location - either the
     * WebView or the CGD, based on the current {@link GestureTarget} of the
     * view.
     *
     * @param event The {@link android.view.MotionEvent} to route.
     */
    private void routeEvent(final MotionEvent event) {
        // UNKNOWN and CENTRAL both go to the central detector. Example: a down arrives with
        // UNKNOWN and goes central. Once something sets WEBVIEW, the next move first replays the
        // cached down, once only, then the move itself, so the page sees a complete gesture.
        if (_gestureTarget == GestureTarget.CENTRAL) {
            sendToCentral(event);
        } else if (_gestureTarget == GestureTarget.WEBVIEW) {
            if (!_hasSentDownToWebView) {
                // Uses the cached copy because the original down was rewritten to screen
                // coordinates when it went to the central detector.
                super.onTouchEvent(getLatestDownEvent());
                _hasSentDownToWebView = true;
            }
            super.onTouchEvent(event);
        } else {
            sendToCentral(event);
        }
    }

    /**
     * Send a gesture to the central FolioViewGestureDetector.
     * @param event The MotionEvent to send.
     */
    private void sendToCentral(final MotionEvent event) {
        // Will project from {WebView Top-Left Origin CS} to {Screen CS}
        // This is necessary to make WebView agree with CGD
        event.setLocation(
                event.getRawX(),
                event.getRawY());
        // The passed event is changed in place. Example: a view whose top-left is at screen (0,
        // 200), touched at local (50, 30), now reports (50, 230).
        _centralGestureDetector.onTouchEvent(event);
    }

    /**
     * Recycles the previous gesture's held events before replacing them, so each new down leaves
     * at most one held copy of each.
     */
    private void resetGestureState(final MotionEvent event, final int[] ourLocation) {

        final MotionEvent latestUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (latestUpEvent != null) {
            latestUpEvent.recycle();
        }

        final MotionEvent latestDownEvent = getLatestDownEvent();
        // The old down is kept in a local so it can still be recycled after the new copy is
        // stored.
        setLatestDownEvent(MotionEvent.obtain(event));

        if (latestDownEvent != null) {
            latestDownEvent.recycle();
        }

        // Notify listeners of the current scroll position at the start of the gesture.
        onScrollChanged(getScrollX(),
                getScrollY(),
                getScrollX(),
                getScrollY());

        // Reset consumption flags
        _hasSentDownToWebView = false;
        // Start off with an unknown gesture target
        _gestureTarget = GestureTarget.UNKNOWN;
    }

}
