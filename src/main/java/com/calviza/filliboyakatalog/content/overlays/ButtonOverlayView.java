/*
 * A pressable overlay built from up to two full-size image layers, a normal one and a down one,
 * picked for the given orientation. The folio view's gesture detector drives the listener below: a
 * press shows the down layer and a single tap-up fires the overlay's CLICK bindings after
 * tracking. The lifecycle delegate forwards every load-range change to both layers. Readiness
 * follows the normal layer, or is forced true when there is none. Leaving the near range releases
 * the press, and leaving the far range also drops readiness.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calviza.filliboyakatalog.analytics.overlays.ITrackableOverlay;
import com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker;
import com.calviza.filliboyakatalog.content.AssetView;
import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.content.LoadPriority;
import com.calviza.filliboyakatalog.content.RendererFactory;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService;
import com.calviza.filliboyakatalog.foliomodel.Asset;
import com.calviza.filliboyakatalog.foliomodel.ButtonOverlay;
import com.calviza.filliboyakatalog.foliomodel.OnEventOverlayBinding;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnDoubleTapListener;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnGestureListener;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.BitmapUtils;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

/**
 * A button: shows its normal image, and its down image while pressed. A tap runs the actions of
 * its click bindings through the binding service. Either image may be missing (a hyperlink area
 * without images is an invisible button). Taps come from the folio view's gesture detector.
 */
public class ButtonOverlayView extends FrameLayout implements IOverlayView, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener
{
    private final Article _article;
    private final ButtonOverlay _overlay;
    private final OverlayBindingActionService _bindingService;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    /**
     * Null when the chosen normal asset is null. It is created before the down view, so it is
     * added to the frame first; since later FrameLayout children draw on top, the down image
     * covers it.
     */
    private final AssetView _normalView;
    /**
     * Null when the chosen down asset is null; in that case setPressedState does nothing and a
     * press has no visible effect.
     */
    private final AssetView _downView;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * One object serves as both the gesture listener and the double-tap listener, so press,
     * release and tap handling all live here.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    public ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Context context, Orientation orientation,
            OverlayBindingActionService bindingService, RendererFactory rendererFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
            BitmapUtils bitmapUtils)
    {
        super(context);

        // super(context) must run first, so this check comes after it; a null overlay still throws
        // before the tracker or any child view is created.
        if (overlay == null)
        {
            throw new IllegalArgumentException("Overlay is null");
        }

        _article = article;
        _overlay = overlay;
        _bindingService = bindingService;
        _threadUtils = threadUtils;
        _tracker = new OverlayTracker(overlay, article, OverlayType.BUTTON);

        if (_overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Any orientation other than PORTRAIT takes the landscape assets; for example, LANDSCAPE
        // uses landscapeNormalAsset and landscapeDownAsset.
        Asset normalAsset = orientation == Orientation.PORTRAIT ? overlay.portraitNormalAsset : overlay.landscapeNormalAsset;
        Asset downAsset = orientation == Orientation.PORTRAIT ? overlay.portraitDownAsset : overlay.landscapeDownAsset;

        // Keep this order: creating the normal view first is what puts the down image above it.
        _normalView = createAssetView(context, rendererFactory, normalAsset);
        _downView = createAssetView(context, rendererFactory, downAsset);
        if (_downView != null)
        {
            // Hidden until pressed; setPressedState toggles only this view's visibility, and the
            // normal image stays visible underneath.
            _downView.setVisibility(View.INVISIBLE);
        }

        // Each callback runs the base delegate first and then passes the same call to whichever
        // child views exist, so the children load and unload in step with the button.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                if (_normalView != null)
                    _normalView.getLifecycleDelegate().onInView();
                if (_downView != null)
                    _downView.getLifecycleDelegate().onInView();
                // Only has an effect for a button without a normal image; otherwise readiness
                // comes from the normal view's listener.
                updateReadyToDisplay();
            }

            @Override
            public void onNear(int subPriority)
            {
                super.onNear(subPriority);
                if (_normalView != null)
                    _normalView.getLifecycleDelegate().onNear(subPriority);
                if (_downView != null)
                    _downView.getLifecycleDelegate().onNear(subPriority);
                updateReadyToDisplay();
            }

            @Override
            public void onFar(int subPriority)
            {
                super.onFar(subPriority);
                if (_normalView != null)
                    _normalView.getLifecycleDelegate().onFar(subPriority);
                if (_downView != null)
                    _downView.getLifecycleDelegate().onFar(subPriority);
                // Moving to the far range releases a stuck press but keeps readiness; only
                // onOutside and onExitFar clear it.
                setPressedState(false);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                if (_normalView != null)
                    _normalView.getLifecycleDelegate().onOutside();
                if (_downView != null)
                    _downView.getLifecycleDelegate().onOutside();
                setPressedState(false);
                setReadyToDisplay(false);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                if (_normalView != null)
                    _normalView.getLifecycleDelegate().onExitFar();
                if (_downView != null)
                    _downView.getLifecycleDelegate().onExitFar();
                setPressedState(false);
                setReadyToDisplay(false);
            }
        };

        // The button is ready once its normal image is; one without an image is ready once loaded.
        if (_normalView != null)
        {
            _normalView.getLifecycleDelegate().setOnReadyToDisplayListener(new IContentLifecycle.OnReadyToDisplayListener()
            {
                @Override
                public void onReadyToDisplay(IContent content, boolean isReadyToDisplay)
                {
                    // Only the normal view reports readiness, so the button can count as ready
                    // before its down image has loaded.
                    _lifecycleDelegate.setReadyToDisplay(isReadyToDisplay);
                }
            });
        }

        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // The down image appears as soon as the finger lands, before the gesture is known
                // to be a tap.
                setPressedState(true);
                return true;
            }

            @Override
            public boolean onUp(MotionEvent e)
            {
                setPressedState(false);
                return false;
            }

            @Override
            public void onCancel()
            {
                setPressedState(false);
            }

            /**
             * A scroll is no tap: the button lets go, and the scroll goes on to the page.
             */
            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D amount)
            {
                setPressedState(false);
                return null;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // The press is released before click() runs; the hide itself is posted through
                // runOnUiThread, while the click runs immediately on the calling thread.
                setPressedState(false);
                click();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                return true;
            }
        };
    }

    /**
     * Tracks the start and runs the click bindings.
     */
    void click()
    {
        // Every tap is tracked, and then the overlay's full binding list goes to the service
        // together with the CLICK event type.
        _tracker.trackStart(false);
        _bindingService.onEvent(this, _overlay.bindings, OnEventOverlayBinding.Type.CLICK);
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    /**
     * Takes the confirmed single tap, so that a tap here does nothing else.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    /**
     * Nothing to do after construction; the constructor already builds the children and listeners.
     */
    @Override
    public void postInitialize()
    {
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    @Override
    public void resetToInitialState()
    {
        // Only the pressed look is reset; readiness and the children's load state are left as they
        // are.
        setPressedState(false);
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Leaves the layer type unchanged and reports false.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        // The button's estimate is the sum of its layers' estimates. For example, 400 for the
        // normal layer plus 200 for the down layer gives 600. A button with no images reports 0.
        int estimate = 0;
        if (_normalView != null)
            estimate += _normalView.getMemoryEstimate(state);
        if (_downView != null)
            estimate += _downView.getMemoryEstimate(state);
        return estimate;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    private AssetView createAssetView(Context context, RendererFactory rendererFactory, Asset asset)
    {
        if (asset == null)
        {
            return null;
        }
        // Each layer fills the whole button and loads with OVERLAY content-type priority through
        // the renderer chosen for this article and asset.
        AssetView view = new AssetView(context, rendererFactory.rendererForAsset(_article, asset), asset, LoadPriority.ContentType.OVERLAY);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    private void updateReadyToDisplay()
    {
        // With a normal image present this does nothing, so readiness waits for that image's
        // listener.
        if (_normalView == null)
        {
            _lifecycleDelegate.setReadyToDisplay(true);
        }
    }

    /**
     * Shows the down image over the normal one while pressed.
     */
    private void setPressedState(final boolean pressed)
    {
        if (_downView == null)
        {
            return;
        }
        // The visibility change is routed through runOnUiThread, so it is applied on the UI thread
        // whichever thread the gesture or lifecycle callback came from.
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _downView.setVisibility(pressed ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
}
