/*
 * Builds, for one state, a content view per overlay that has bounds in the orientation and a view
 * from the factory, keeping its article bounds in a parallel list. Measure and layout scale those
 * bounds by this view's size over the parent bounds given with setParentBounds, and shift them by
 * the parent's top left corner. Every lifecycle event, readiness change and reset is forwarded to
 * all children, and the memory estimate is their sum.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.calviza.filliboyakatalog.analytics.overlays.ITrackableOverlay;
import com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker;
import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.content.LoadPriority;
import com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegate;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.foliomodel.MultiStateOverlay;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.folioview.controller.FolioViewUtils;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One state of a multi-state overlay: the views of the state's overlays, built by the overlay
 * factory. The state's overlays have bounds in the article's coordinates, like the multi-state
 * overlay itself, so they are placed relative to the multi-state overlay's bounds (setParentBounds)
 * and scaled with it. Their trackers report to the multi-state overlay's tracker. Lifecycle events
 * go to every child.
 */
public class StateView extends ViewGroup implements IContent
{
    /**
     * _contents and _contentBounds are parallel lists: entry i of one belongs to entry i of the
     * other, and both only grow together in the constructor.
     */
    private final List<IContent> _contents = new ArrayList<IContent>();
    private final List<Rect> _contentBounds = new ArrayList<Rect>();
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Empty until setParentBounds is called; while empty the scale is 1 and children are placed at
     * their article coordinates unchanged.
     */
    private final Rect _parentBounds = new Rect();

    StateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation,
            OverlayFactory overlayFactory, FolioViewUtils folioViewUtils, ThreadUtils threadUtils, OverlayTracker overlayTracker)
    {
        super(context);

        if (state == null)
        {
            throw new IllegalArgumentException("State is null");
        }

        for (Overlay overlay : state.overlays)
        {
            Rect bounds = folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
            if (bounds == null)
            {
                // Not shown in this orientation.
                continue;
            }

            // An overlay the factory makes no content for is skipped; its bounds are not added
            // either, so the two lists stay aligned.
            IContent content = overlayFactory.contentForOverlay(context, article, overlay, dataStore, orientation);
            if (content == null)
            {
                continue;
            }

            // Trackable children report to the multi-state overlay's tracker as their parent.
            if (content instanceof ITrackableOverlay)
            {
                ((ITrackableOverlay) content).getTracker().setParent(overlayTracker);
            }
            // Children are added in model order, so later overlays in a state draw on top of
            // earlier ones.
            _contents.add(content);
            _contentBounds.add(bounds);
            addView(content.getView());
        }

        // Lifecycle events pass to every child in order after the state's own delegate handles
        // them.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                for (IContent content : _contents)
                    content.getLifecycleDelegate().onInView();
                // Readiness becomes true on in view or near and false on outside or exit far; it
                // does not wait on the children.
                setReadyToDisplay(true);
            }

            @Override
            public void onNear(int subPriority)
            {
                super.onNear(subPriority);
                for (IContent content : _contents)
                    content.getLifecycleDelegate().onNear(subPriority);
                setReadyToDisplay(true);
            }

            @Override
            public void onFar(int subPriority)
            {
                super.onFar(subPriority);
                for (IContent content : _contents)
                    content.getLifecycleDelegate().onFar(subPriority);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                for (IContent content : _contents)
                    content.getLifecycleDelegate().onOutside();
                setReadyToDisplay(false);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                for (IContent content : _contents)
                    content.getLifecycleDelegate().onExitFar();
                setReadyToDisplay(false);
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                for (IContent content : _contents)
                    content.getLifecycleDelegate().onFocus();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                for (IContent content : _contents)
                    content.getLifecycleDelegate().onUnfocus();
            }
        };
    }

    /**
     * The multi-state overlay's bounds in the article, which the state's overlays are placed
     * against.
     */
    void setParentBounds(Rect parentBounds)
    {
        // The rectangle is copied into the view's own field, so later changes to the caller's Rect
        // have no effect here.
        _parentBounds.set(parentBounds);
        // Scales and offsets depend on these bounds, so the children need a new measure and
        // layout.
        requestLayout();
    }

    /**
     * Returns every child overlay to how it looked before any user interaction.
     */
    void resetToInitialState()
    {
        // Only children that are overlay views can be reset; other content is left as it is.
        for (IContent content : _contents)
        {
            if (content instanceof IOverlayView)
            {
                ((IOverlayView) content).resetToInitialState();
            }
        }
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
        int estimate = 0;
        for (IContent content : _contents)
        {
            estimate += content.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Example: parent bounds 400 by 300 and a view of 800 by 600 give scales of 2 and 2.
        float scaleX = getScaleX(width);
        float scaleY = getScaleY(height);
        for (int i = 0; i < _contents.size(); i++)
        {
            Rect bounds = _contentBounds.get(i);
            // Each child is measured EXACTLY at its article size times the scale, so a 100-wide
            // overlay becomes 200 pixels wide at scale 2.
            _contents.get(i).getView().measure(
                    View.MeasureSpec.makeMeasureSpec(Math.round(bounds.width() * scaleX), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.round(bounds.height() * scaleY), View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        float scaleX = getScaleX(r - l);
        float scaleY = getScaleY(b - t);
        for (int i = 0; i < _contents.size(); i++)
        {
            Rect bounds = _contentBounds.get(i);
            // The offset from the parent's corner is scaled: an overlay at article left 150 in a
            // parent at left 100 lands at (150 - 100) * 2 = 100.
            int left = Math.round((bounds.left - _parentBounds.left) * scaleX);
            int top = Math.round((bounds.top - _parentBounds.top) * scaleY);
            // Width and height are rounded the same way as in onMeasure, so layout matches the
            // measured size.
            _contents.get(i).getView().layout(left, top, left + Math.round(bounds.width() * scaleX), top + Math.round(bounds.height() * scaleY));
        }
    }

    /**
     * This view's size relative to the multi-state overlay's size in the article.
     */
    private float getScaleX(int width)
    {
        // Falls back to 1 when the parent bounds are empty or have no width, which avoids dividing
        // by zero.
        return _parentBounds.width() > 0 ? (float) width / _parentBounds.width() : 1f;
    }

    private float getScaleY(int height)
    {
        return _parentBounds.height() > 0 ? (float) height / _parentBounds.height() : 1f;
    }
}
