/*
 * Places a single AssetView larger than the frame inside this ViewGroup and moves it with the
 * view's own scroll offset, clamped in scrollTo to 0..content size minus frame size. The shared
 * gesture system asks canScroll how much of a drag the frame can take, then calls doScroll with
 * that part and leaves the rest to the page. Flings run on an OverScroller that computeScroll
 * steps on each frame. The content's size is the asset's size times the frame's size over its
 * article bounds, measured in onMeasure, and the lifecycle delegate forwards every event to the
 * content view and stops tracking when the overlay goes away.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.analytics.overlays.ITrackableOverlay;
import com.calviza.filliboyakatalog.analytics.overlays.OverlayStartTracker;
import com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker;
import com.calviza.filliboyakatalog.content.AssetView;
import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.content.LoadPriority;
import com.calviza.filliboyakatalog.content.RendererFactory;
import com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegate;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.foliomodel.Asset;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.ScrollableFrameOverlay;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnGestureListener;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;

import javax.inject.Inject;

/**
 * A frame whose content image, larger than the frame, scrolls inside it. The frame takes the part
 * of a scroll it can still make and leaves the rest to the page; a fling goes on scrolling it.
 * The content is shown at the scale the frame is shown at (the frame's size against its bounds in
 * the article). Starts at the content's top left corner.
 */
public class ScrollableFrameOverlayView extends ViewGroup implements IOverlayView, ITrackableOverlay, HasOnGestureListener
{
    /**
     * Set by the injection at the top of the constructor, before the content view's renderer is
     * created.
     */
    @Inject
    RendererFactory _rendererFactory;

    private final Article _article;
    private final Overlay _overlay;
    /**
     * The overlay's rectangle in article coordinates for the orientation; its size is the
     * reference for scaling the content to the frame.
     */
    private final Rect _bounds;
    private final Asset _asset;
    /**
     * Null when there is no asset for the orientation; every use checks for that, and then the
     * maximum scroll is 0 on both axes.
     */
    private final AssetView _contentView;
    private final OverlayStartTracker _tracker;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Holds the fling animation; computeScroll reads its position and onDown or a reset stops it.
     */
    private final OverScroller _scroller;
    private final OnGestureListener _gestureListener;

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation)
    {
        // Only PORTRAIT picks the portrait asset; any other orientation picks the landscape one.
        this(context, article, overlay, orientation == Orientation.PORTRAIT ? overlay.portraitAsset : overlay.landscapeAsset, orientation,
                OverlayType.SCROLLABLE_FRAME);
    }

    /**
     * @param asset The content for the orientation; null shows nothing
     */
    protected ScrollableFrameOverlayView(Context context, Article article, Overlay overlay, Asset asset, Orientation orientation, OverlayType type)
    {
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _asset = asset;
        // Bounds follow the same orientation rule as the asset, so the scale compares matching
        // rectangles.
        _bounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
        _tracker = new OverlayStartTracker(overlay, article, type);
        _scroller = new OverScroller(context);

        if (_overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        if (asset != null)
        {
            _contentView = new AssetView(context, _rendererFactory.rendererForAsset(article, asset), asset, LoadPriority.ContentType.OVERLAY);
            addView(_contentView);
            _contentView.getLifecycleDelegate().setOnReadyToDisplayListener(new IContentLifecycle.OnReadyToDisplayListener()
            {
                @Override
                public void onReadyToDisplay(IContent content, boolean isReadyToDisplay)
                {
                    // The listener reads _lifecycleDelegate when it is called, not when it is
                    // created, so the field assigned below is the one that gets the content's
                    // readiness.
                    _lifecycleDelegate.setReadyToDisplay(isReadyToDisplay);
                }
            });
        }
        else
        {
            _contentView = null;
        }

        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                if (_contentView != null)
                    _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority)
            {
                super.onNear(subPriority);
                if (_contentView != null)
                    _contentView.getLifecycleDelegate().onNear(subPriority);
            }

            @Override
            public void onFar(int subPriority)
            {
                super.onFar(subPriority);
                if (_contentView != null)
                    _contentView.getLifecycleDelegate().onFar(subPriority);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                if (_contentView != null)
                    _contentView.getLifecycleDelegate().onOutside();
                // Tracking stops when the overlay leaves view or goes far, so the next scroll or
                // fling counts as a new start.
                _tracker.trackStop();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                if (_contentView != null)
                    _contentView.getLifecycleDelegate().onExitFar();
                _tracker.trackStop();
            }
        };

        // The shared gesture system calls these methods; they act on the view's scroll offset and
        // the fling scroller.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // A touch stops a running fling so the content stays under the finger.
                _scroller.forceFinished(true);
                return true;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D amount)
            {
                OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
                // Consumed is how far the offset can really move on each axis: with scrollX 100, a
                // maximum of 300 and amount.x 250, clamp(350, 300) - 100 = 200.
                descriptor.consumed.x = clamp(getScrollX() + amount.x, getMaxScrollX()) - getScrollX();
                descriptor.consumed.y = clamp(getScrollY() + amount.y, getMaxScrollY()) - getScrollY();
                // Returns null when neither axis can move at all, such as at an edge in the drag
                // direction, so the whole drag goes elsewhere.
                if (descriptor.consumed.x == 0 && descriptor.consumed.y == 0)
                {
                    return null;
                }
                // The delta is the part left over for the page; in the example above 250 - 200 =
                // 50.
                descriptor.delta.x = amount.x - descriptor.consumed.x;
                descriptor.delta.y = amount.y - descriptor.consumed.y;
                return descriptor;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D remaining, OnGestureListener.Vector2D amount,
                    OnGestureListener.ScrollDescriptor descriptor)
            {
                _tracker.trackStart(false);
                // scrollTo clamps, so an amount past the edge stops there; the amount is returned
                // in full either way.
                scrollTo(getScrollX() + amount.x, getScrollY() + amount.y);
                return amount;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // The content moves with the finger, against the scroll offset.
                boolean canMoveX = (velocityX < 0 && getScrollX() < getMaxScrollX()) || (velocityX > 0 && getScrollX() > 0);
                // Each axis is checked against the edge it would move toward, for example a
                // negative velocityX needs room before getMaxScrollX.
                boolean canMoveY = (velocityY < 0 && getScrollY() < getMaxScrollY()) || (velocityY > 0 && getScrollY() > 0);
                // When neither axis has room the fling is declined, so another view can take it.
                if (!canMoveX && !canMoveY)
                {
                    return false;
                }
                _tracker.trackStart(false);
                // Velocities are negated because the scroll offset moves against the finger:
                // velocityX -1200 becomes +1200 and scrollX grows toward its maximum, never past
                // 0..max.
                _scroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY), 0, getMaxScrollX(), 0, getMaxScrollY());
                // Starts the frame loop; each draw calls computeScroll, which posts the next frame
                // until the fling ends.
                postInvalidateOnAnimation();
                return true;
            }
        };
    }

    @Override
    public void scrollTo(int x, int y)
    {
        // Every scroll goes through this clamp, including fling steps and re-layout, so the offset
        // always stays inside the content.
        super.scrollTo(clamp(x, getMaxScrollX()), clamp(y, getMaxScrollY()));
    }

    @Override
    public void computeScroll()
    {
        // True while the fling is running; once it ends no new frame is posted and the offset
        // stays at the last position.
        if (_scroller.computeScrollOffset())
        {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // The frame takes the size from the spec whatever the mode; only the content gets a size
        // of its own.
        setMeasuredDimension(width, height);

        if (_contentView != null)
        {
            // The content is measured EXACTLY at the scaled asset size, so it may be larger than
            // the frame; that overflow is what can be scrolled.
            _contentView.measure(View.MeasureSpec.makeMeasureSpec(getContentWidth(width), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getContentHeight(height), View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (_contentView != null)
        {
            // The content sits at 0,0 in the frame's own coordinates; the scroll offset alone
            // moves it.
            _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
        }
        // Keeps the offset inside the content after a size change.
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _tracker;
    }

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

    /**
     * Scrolls back to the content's top left corner.
     */
    @Override
    public void resetToInitialState()
    {
        _scroller.forceFinished(true);
        scrollTo(0, 0);
        _tracker.trackStop();
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        return _contentView != null ? _contentView.getMemoryEstimate(state) : 0;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    private int getMaxScrollX()
    {
        // Based on laid-out sizes, so it is 0 until the first layout and never negative when the
        // content is smaller than the frame.
        return _contentView != null ? Math.max(0, _contentView.getWidth() - getWidth()) : 0;
    }

    private int getMaxScrollY()
    {
        return _contentView != null ? Math.max(0, _contentView.getHeight() - getHeight()) : 0;
    }

    /**
     * The content's width at the scale the frame is shown at.
     */
    private int getContentWidth(int frameWidth)
    {
        // Called only when _contentView exists, so _asset is not null here; with no asset size the
        // content fills the frame and nothing scrolls.
        if (_asset.size == null)
        {
            return frameWidth;
        }
        // Scale is frame pixels per article unit; with missing or zero-width bounds it falls back
        // to 1.
        float scale = _bounds != null && _bounds.width() > 0 ? (float) frameWidth / _bounds.width() : 1f;
        // Example: asset width 2000, bounds width 500, frame width 750 gives scale 1.5, content
        // width 3000 and a maximum scrollX of 2250.
        return Math.round(_asset.size.width * scale);
    }

    private int getContentHeight(int frameHeight)
    {
        if (_asset.size == null)
        {
            return frameHeight;
        }
        float scale = _bounds != null && _bounds.height() > 0 ? (float) frameHeight / _bounds.height() : 1f;
        return Math.round(_asset.size.height * scale);
    }

    private static int clamp(int value, int max)
    {
        // Example: clamp(-5, 300) = 0 and clamp(350, 300) = 300; with max 0 every value becomes 0.
        return Math.max(0, Math.min(value, max));
    }
}
