/*
 * Lays out a single content view sized to the chunk grid at the current scale and scrolls it in
 * pixels. The position is also kept in content units (_unscaledX/_unscaledY), so rescaling and
 * relayout map it back without drift. Drags arrive as canScroll and doScroll calls on the gesture
 * listener, where computeMove decides how much of each axis this view takes, applying overscroll
 * and yielding to an enclosing snapping view. Flings and the end of a gesture start an
 * OverScroller animation that _animationStep drives frame by frame. Pinch and double tap go
 * through zoomTo, which rescales around a focus point. After a scale change, and once zoomed
 * content comes to rest, children implementing IScalableContent are told the new scale or visible
 * rectangle.
 */
package com.calviza.filliboyakatalog.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.content.IScalableContent;
import com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnDoubleTapListener;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnGestureListener;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener;
import com.calviza.filliboyakatalog.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Scrolls and zooms a content area in two dimensions. The content is described in unscaled content
 * units: views added to this view go into its content view and are placed by the margins and size
 * of their layout params in those units; the scaling factor turns them into pixels. The scrollable
 * area is a grid of equal chunks (an article per chunk in a folio, a tile per chunk in an
 * article), and scrolling can snap to whole chunks along one axis.
 * <p>
 * Scroll positions given to and reported by this view are in content units too. Touches are
 * handed to the central gesture detector; this view scrolls through the gesture listener it
 * offers (HasOnGestureListener), so scroll views nested in each other share one gesture: the
 * inner one first, the rest to the outer one. While an outer view that snaps is off the chunk
 * that it started the gesture on, the inner ones leave that axis to it.
 */
public class ScrollView2D extends ViewGroup implements HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Told about every scroll, in content units.
     */
    public interface ScrollListener {
        void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * How far the content may be dragged past its edges: not at all, or up to half the viewport,
     * at half the speed of the finger. It springs back when the finger lifts.
     */
    public enum OverscrollType {
        NONE,
        DISTANCE_HALF
    }

    /**
     * The axis along which a gesture ends on a whole chunk. Snapping only applies at the default
     * scale; zoomed content scrolls freely.
     */
    public enum SnappingType {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY
    }

    /**
     * An edge of the viewport, for getChunkIndex.
     */
    public enum ViewportRegion {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    /** The largest zoom, as a multiple of the default scale. */
    private static final float MAXIMUM_ZOOM = 4.0f;
    /** The zoom that a double tap toggles to, as a multiple of the default scale. */
    private static final float DOUBLE_TAP_ZOOM = 2.0f;
    /** Duration of the animation that settles the content on a chunk, in milliseconds. */
    private static final int SETTLE_DURATION = 250;

    /**
     * Both injected fields are filled by the inject call in the constructor, which must run before
     * _scrollerFactory is used there.
     */
    @Inject
    ScrollerFactory _scrollerFactory;
    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    /**
     * Until this field is set, addView puts views into this group directly.
     */
    private final ContentView _contentView;
    private final OverScroller _scroller;
    private final ScrollGestureListener _gestureListener = new ScrollGestureListener();
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    /**
     * Pixel distance from the start chunk past which a released drag moves to the neighbouring
     * chunk; snapTarget caps it at half a chunk.
     */
    private final int _snappingThreshold;
    /**
     * Reused buffer for getLocationOnScreen, so touch and scale handling do not allocate.
     */
    private final int[] _location = new int[2];

    private OverscrollType _horizontalOverscrollType = OverscrollType.NONE;
    private OverscrollType _verticalOverscrollType = OverscrollType.NONE;
    private SnappingType _snappingType = SnappingType.NONE;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;

    /**
     * Chunk size in content units. A value of 0 means no grid on that axis: the content is then
     * exactly the viewport size and that axis never snaps.
     */
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    /**
     * Number of chunks per axis, possibly fractional. getChunkCount rounds up but ignores a
     * remainder under 0.001, so 2.0005 counts as 2 and 2.5 as 3.
     */
    private float _xChunks = 1f;
    private float _yChunks = 1f;

    /**
     * Pinch zoom changes _scaleY in proportion to _scaleX. Only _scaleX is handed to content as
     * the scale and compared to detect a change.
     */
    private float _scaleX = 1f;
    private float _scaleY = 1f;
    /**
     * The default scale is the lower bound of pinch zoom; MAXIMUM_ZOOM times it is the upper
     * bound.
     */
    private float _defaultScaleX = 1f;
    private float _defaultScaleY = 1f;
    /** Viewport size to use until this view is laid out. */
    private int _fallbackViewportWidth = 0;
    private int _fallbackViewportHeight = 0;

    /** The scroll position in content units; exact where it was set in content units. */
    private float _unscaledX = 0f;
    private float _unscaledY = 0f;
    /**
     * Last position sent to scroll listeners, rounded to whole content units; passed back as the
     * old position with the next change.
     */
    private int _reportedX = 0;
    private int _reportedY = 0;

    /**
     * Set from onDown until endGesture. While true, getDisplacement measures movement from the
     * start chunk and onLayout leaves the position alone.
     */
    private boolean _inGesture = false;
    /**
     * Set once a fling has started in the current gesture, so endGesture does not start a settle
     * animation on top of it.
     */
    private boolean _flung = false;
    /**
     * True while _animationStep is posted. stopAnimation, finishAnimation and the last step clear
     * it.
     */
    private boolean _animating = false;
    /**
     * Chunks nearest to the position when the gesture or the last zoom began. Snapping and
     * displacement are measured from them.
     */
    private int _startChunkX = 0;
    private int _startChunkY = 0;
    /**
     * Scale when a pinch began, so onScaleEnd notifies content only if the pinch changed it.
     */
    private float _scaleAtGestureStart = 1f;

    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset must run before getCurrX/getCurrY are read, because it advances
            // them to the current frame.
            boolean more = _scroller.computeScrollOffset();
            // scrollTo recomputes the content-unit position from these pixels whenever they differ
            // from the kept one.
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            if (more && !_scroller.isFinished()) {
                postOnAnimation(this);
            } else {
                _animating = false;
                onScrollSettled();
            }
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection has to come first, because the next line uses _scrollerFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
        _snappingThreshold = getResources().getDimensionPixelSize(R.dimen.snapping_threshold);
        _contentView = new ContentView(context);
        // The content view is the only direct child of this group; every later added view goes
        // inside it.
        super.addView(_contentView, -1, generateDefaultLayoutParams());
    }

    // /////////////////////////////////////////////////////////
    // CONFIGURATION
    // /////////////////////////////////////////////////////////

    public void addScrollListener(ScrollListener listener) {
        // Null and duplicate listeners are ignored, so each listener is told once per scroll.
        if (listener != null && !_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void setHorizontalOverscrollType(OverscrollType type) {
        _horizontalOverscrollType = type;
    }

    public void setVerticalOverscrollType(OverscrollType type) {
        _verticalOverscrollType = type;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    /**
     * Sets the size of the scrollable content: xChunks by yChunks chunks of chunkWidth by
     * chunkHeight content units (fractions allowed), and the axis that snaps to chunks.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float xChunks,
                                                 int chunkHeight, float yChunks) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _xChunks = xChunks;
        _chunkHeight = chunkHeight;
        _yChunks = yChunks;
        // relayout only requests a layout. The scroll below clamps the kept position against the
        // new size at once, using the fallback viewport if the view has no size yet.
        relayout();
        scrollToUnscaled(_unscaledX, _unscaledY);
    }

    /**
     * Sets how many pixels a content unit takes. The viewport is the visible area in pixels at
     * this scale; it stands in for this view's size until the view is laid out. With setAsDefault
     * the scale also becomes the one that setScaleToDefault returns to, and the smallest zoom.
     */
    public void setScalingFactor(float scaleX, float scaleY, Rect viewport, boolean setAsDefault) {
        // Content is notified only when _scaleX changes, and it gets the old _scaleX as the
        // previous scale.
        float oldScale = _scaleX;
        _scaleX = scaleX;
        _scaleY = scaleY;
        if (setAsDefault) {
            _defaultScaleX = scaleX;
            _defaultScaleY = scaleY;
        }
        // A null viewport keeps the previous fallback size.
        if (viewport != null) {
            _fallbackViewportWidth = viewport.width();
            _fallbackViewportHeight = viewport.height();
        }
        relayout();
        // Reapplying the content-unit position maps it to pixels at the new scale. For example,
        // 300 units at scale 2 becomes pixel 600, clamped to the new maximum.
        scrollToUnscaled(_unscaledX, _unscaledY);
        if (oldScale != _scaleX) {
            notifyScalingFactor(oldScale);
        }
    }

    /**
     * Returns a zoomed view to its default scale, on the chunk that it was showing.
     */
    public void setScaleToDefault() {
        // Nothing happens at the default scale, within the 0.1% tolerance of isZoomed.
        if (!isZoomed()) {
            return;
        }
        stopAnimation();
        float oldScale = _scaleX;
        _scaleX = _defaultScaleX;
        _scaleY = _defaultScaleY;
        relayout();
        float x = _unscaledX;
        float y = _unscaledY;
        // isSnapping is false while zoomed, so it is asked only after the scale has been reset.
        // The position then rounds to the nearest chunk: x 1450 with chunk width 1000 becomes
        // 1000.
        if (isSnapping(true)) {
            x = Math.round(x / _chunkWidth) * (float) _chunkWidth;
        }
        if (isSnapping(false)) {
            y = Math.round(y / _chunkHeight) * (float) _chunkHeight;
        }
        scrollToUnscaled(x, y);
        notifyScalingFactor(oldScale);
    }

    // /////////////////////////////////////////////////////////
    // POSITION
    // /////////////////////////////////////////////////////////

    /**
     * Scrolls at once to a position in content units, within the scrollable range.
     */
    public void scrollToScaledPosition(int x, int y) {
        // Any animation is stopped first, so its next frame does not overwrite the new position.
        stopAnimation();
        scrollToUnscaled(x, y);
    }

    /**
     * Ends a running scroll animation at the place where it would have ended.
     */
    public void finishAnimation() {
        if (_animating) {
            removeCallbacks(_animationStep);
            _scroller.abortAnimation();
            _animating = false;
            // Jumps to the end position the scroller computed, then runs the same settle step as
            // an animation that finished on its own.
            scrollTo(_scroller.getFinalX(), _scroller.getFinalY());
            onScrollSettled();
        }
    }

    /**
     * @return the index of the chunk at the given edge of the viewport, within the chunks
     */
    public int getChunkIndex(ViewportRegion region) {
        boolean horizontal = region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT;
        int chunk = horizontal ? _chunkWidth : _chunkHeight;
        if (chunk <= 0) {
            return 0;
        }
        float scale = horizontal ? _scaleX : _scaleY;
        float position = horizontal ? _unscaledX : _unscaledY;
        // Half a pixel keeps a viewport edge that lies on a chunk boundary in the chunk inside the
        // viewport.
        float tolerance = 0.5f / scale;
        float edge;
        if (region == ViewportRegion.LEFT || region == ViewportRegion.TOP) {
            edge = position + tolerance;
        } else {
            int viewport = horizontal ? getViewportWidth() : getViewportHeight();
            // The far edge is in content units. For example, at position 0 a 1080 px viewport at
            // scale 1.08 spans 1000 units. With chunks of 1000, the tolerance pulls the edge to
            // 999.54, so the index is 0 and not 1.
            edge = position + viewport / scale - tolerance;
        }
        int index = (int) Math.floor(edge / chunk);
        // Clamped so that fractional grids and out-of-range positions never give an index outside
        // 0 to count-1.
        return Math.max(0, Math.min(index, getChunkCount(horizontal) - 1));
    }

    /**
     * @return the view that holds the content, in which child views are placed
     */
    public ViewGroup getContentView() {
        return _contentView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The content view itself, and any view added before it exists, goes directly into this
        // group; all other children go into the content view.
        if (_contentView == null || child == _contentView) {
            super.addView(child, index, params);
        } else {
            _contentView.addView(child, index, params);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // MarginLayoutParams are needed because ContentView places children by their margins.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public void removeView(View view) {
        // Mirrors addView: children added through this view are removed from the content view.
        if (view == _contentView) {
            super.removeView(view);
        } else {
            _contentView.removeView(view);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // A pixel position that does not come from the kept content position replaces it.
        if (Math.round(_unscaledX * _scaleX) != x) {
            // Positions lost to rounding are snapped back onto a chunk edge. Chunk 333 at scale
            // 0.7 starts at pixel 233.1. Pixel 233 gives 332.86 units, which is taken as 333 so
            // the position stays in chunk 1.
            _unscaledX = alignToChunk(x / _scaleX, _chunkWidth, _scaleX);
        }
        if (Math.round(_unscaledY * _scaleY) != y) {
            _unscaledY = alignToChunk(y / _scaleY, _chunkHeight, _scaleY);
        }
        // super.scrollTo calls onScrollChanged only when the pixel position changes. A
        // content-unit change that rounds to the same pixels therefore reaches no listener.
        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int oldX = _reportedX;
        int oldY = _reportedY;
        // Listeners get content units rounded to whole numbers, not pixels.
        _reportedX = Math.round(_unscaledX);
        _reportedY = Math.round(_unscaledY);
        // A copy is iterated, so a listener may add listeners during the callback.
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            listener.onScrollChanged(this, _reportedX, _reportedY, oldX, oldY);
        }
    }

    // /////////////////////////////////////////////////////////
    // TOUCH AND GESTURES
    // /////////////////////////////////////////////////////////

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * Touches that no child takes are handed to the central gesture detector in screen
     * coordinates; the gesture comes back through the gesture listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The central detector gets screen-relative coordinates. A copy of the event is offset and
        // then recycled, so the original event is left unchanged.
        MotionEvent screenEvent = MotionEvent.obtain(event);
        getLocationOnScreen(_location);
        screenEvent.offsetLocation(_location[0], _location[1]);
        _centralGestureDetector.onTouchEvent(screenEvent);
        screenEvent.recycle();

        // A cancelled gesture gets no up, so this view and the scroll views around it settle now.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Walks outward through the enclosing ScrollView2D ancestors, skipping other view
            // types, so every nested view settles.
            for (ScrollView2D view = this; view != null; view = view.getParentScrollView()) {
                view.endGesture();
            }
        }
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    /**
     * Both the drag protocol (canScroll, then doScroll) and the pinch and double-tap callbacks
     * land here, all acting on the enclosing view's state.
     */
    private final class ScrollGestureListener extends OnGestureListener.SimpleOnGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling or settle where it is. The chunks under the content at
            // that moment become the start chunks for snapping.
            stopAnimation();
            _flung = false;
            _inGesture = true;
            recordGestureStart();
            return true;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D amount) {
            int[] horizontal = computeMove(true, amount.x);
            int[] vertical = computeMove(false, amount.y);
            // null tells the caller that this view takes none of the drag on either axis.
            if (horizontal[0] == 0 && vertical[0] == 0) {
                return null;
            }
            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            // consumed is how much of the drag this view takes. delta is how far its content
            // moves, which is less under half-speed overscroll.
            descriptor.consumed.x = horizontal[0];
            descriptor.consumed.y = vertical[0];
            descriptor.delta.x = horizontal[1];
            descriptor.delta.y = vertical[1];
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D amount,
                                                   OnGestureListener.Vector2D allowed,
                                                   OnGestureListener.ScrollDescriptor descriptor) {
            // The move is recomputed from the allowed amount, not taken from the descriptor. With
            // 40 px allowed and 20 px left before a DISTANCE_HALF edge, the content moves 20 + 10
            // = 30 px.
            int moveX = computeMove(true, allowed.x)[1];
            int moveY = computeMove(false, allowed.y)[1];
            scrollTo(getScrollX() + moveX, getScrollY() + moveY);
            // The whole allowed amount is reported as used, even when overscroll moved the content
            // by less.
            return allowed;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean started = fling(velocityX, velocityY);
            // Once any fling of the gesture has started, the flag stays set until the next onDown.
            _flung |= started;
            return started;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            endGesture();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!_doubletapEnabled || !_scalingEnabled) {
                return false;
            }
            stopAnimation();
            getLocationOnScreen(_location);
            // The event is in screen coordinates, as sent to the central detector. Subtracting
            // this view's screen position gives the focus in view pixels.
            float focusX = e.getX() - _location[0];
            float focusY = e.getY() - _location[1];
            float oldScale = _scaleX;
            // Double tap toggles: any zoom goes back to the default scale, and the default goes to
            // DOUBLE_TAP_ZOOM, both around the tapped point.
            if (isZoomed()) {
                zoomTo(_defaultScaleX, _defaultScaleY, focusX, focusY);
            } else {
                zoomTo(_defaultScaleX * DOUBLE_TAP_ZOOM, _defaultScaleY * DOUBLE_TAP_ZOOM, focusX, focusY);
            }
            // The chunks' pixel positions change with the scale, so the start chunks are taken
            // again at the new scale.
            recordGestureStart();
            notifyScalingFactor(oldScale);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!_scalingEnabled) {
                return false;
            }
            stopAnimation();
            _scaleAtGestureStart = _scaleX;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = _scaleX * detector.getScaleFactor();
            // Clamped between the default scale and MAXIMUM_ZOOM times it. A default of 0.5 gives
            // a range of 0.5 to 2.0.
            scale = Math.max(_defaultScaleX, Math.min(scale, _defaultScaleX * MAXIMUM_ZOOM));
            // _scaleY keeps the default aspect: defaults 0.5 and 0.6 zoomed to 1.0 give a _scaleY
            // of 1.2.
            float scaleY = _defaultScaleY * (scale / _defaultScaleX);
            getLocationOnScreen(_location);
            // Each step multiplies the current scale, so the detector's per-event factors compound
            // over the pinch.
            zoomTo(scale, scaleY, detector.getFocusX() - _location[0], detector.getFocusY() - _location[1]);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The pinch may have moved the content, so the start chunks are taken again from the
            // new position.
            recordGestureStart();
            if (_scaleAtGestureStart != _scaleX) {
                notifyScalingFactor(_scaleAtGestureStart);
            }
        }
    }

    /**
     * Remembers the chunks that the gesture starts on: the ones nearest to the position.
     */
    private void recordGestureStart() {
        _startChunkX = nearestChunk(true, getScrollX());
        _startChunkY = nearestChunk(false, getScrollY());
    }

    /**
     * How much of a drag of delta pixels along one axis this view takes and how far it moves.
     *
     * @return {consumed, moved}
     */
    private int[] computeMove(boolean horizontal, int delta) {
        // An axis never moves while an enclosing scroll view is off its start chunk along it, so
        // that view keeps the drag.
        if (delta == 0 || isParentDisplaced(horizontal)) {
            return new int[]{0, 0};
        }
        int position = horizontal ? getScrollX() : getScrollY();
        int max = horizontal ? getMaxScrollX() : getMaxScrollY();

        // Coming back towards the chunk the gesture started on stops there; the rest of the drag
        // goes on to the views around this one.
        int displacement = getDisplacement(horizontal);
        // For example, displaced by +300 px with a drag of -500 px, only -300 is taken, which
        // lands exactly back on the start chunk.
        if (displacement != 0 && Integer.signum(delta) == -Integer.signum(displacement)
                && Math.abs(delta) > Math.abs(displacement)) {
            delta = -displacement;
        }

        OverscrollType overscroll = horizontal ? _horizontalOverscrollType : _verticalOverscrollType;
        int target = position + delta;
        if (target >= 0 && target <= max) {
            return new int[]{delta, delta};
        }
        if (overscroll == OverscrollType.NONE) {
            // Clamped to the range. A view already past an edge never moves further out: position
            // -20 with delta -10 clamps to 0, a move of +20 against the drag, so it becomes 0.
            int move = Math.max(0, Math.min(target, max)) - position;
            if (Integer.signum(move) != Integer.signum(delta)) {
                move = 0;
            }
            return new int[]{move, move};
        }

        // DISTANCE_HALF: up to the edge the content follows the finger, past it at half speed and
        // up to half the viewport; the whole drag is taken.
        int limit = (horizontal ? getViewportWidth() : getViewportHeight()) / 2;
        int newPosition;
        if (delta > 0) {
            // edge is max, or the position if already past it, so free is the room left inside the
            // range. At position 900, max 1000 and delta 300, 100 px are free and 200 more move at
            // half speed, ending at 1100 unless max plus limit is smaller.
            int edge = Math.max(position, max);
            int free = edge - position;
            newPosition = delta <= free ? position + delta : Math.min(edge + (delta - free) / 2, max + limit);
            // Never moves against the drag.
            newPosition = Math.max(newPosition, position);
        } else {
            int edge = Math.min(position, 0);
            int free = position - edge;
            newPosition = -delta <= free ? position + delta : Math.max(edge + (delta + free) / 2, -limit);
            newPosition = Math.min(newPosition, position);
        }
        // All of delta is consumed, so enclosing views get none of a drag that this view
        // overscrolls.
        return new int[]{delta, newPosition - position};
    }

    private boolean fling(float velocityX, float velocityY) {
        // A fling needs at least one axis that no enclosing view holds.
        if (isParentDisplaced(true) && isParentDisplaced(false)) {
            return false;
        }
        boolean snapX = isSnapping(true);
        boolean snapY = isSnapping(false);
        if (snapX || snapY) {
            float velocity = snapX ? velocityX : velocityY;
            float other = snapX ? velocityY : velocityX;
            // On a snapping axis the fling counts only when it is at least as fast along that axis
            // as across it and no enclosing view holds that axis.
            if (Math.abs(velocity) < Math.abs(other) || isParentDisplaced(snapX)) {
                return false;
            }
            // A finger moving left or up scrolls on to the next chunk.
            int direction = velocity < 0 ? 1 : -1;
            int startChunk = snapX ? _startChunkX : _startChunkY;
            int displacement = getDisplacement(snapX);
            // Flinging from the start chunk, or the same way the drag went, goes one chunk on;
            // flinging back returns to the start chunk. With start chunk 2 and the content dragged
            // forward, a left fling gives 3 and a right fling gives 2.
            int targetChunk = (displacement == 0 || Integer.signum(displacement) == direction)
                    ? startChunk + direction : startChunk;
            targetChunk = Math.max(0, Math.min(targetChunk, getChunkCount(snapX) - 1));
            int target = chunkToPixels(snapX, targetChunk);
            int position = snapX ? getScrollX() : getScrollY();
            // No fling is started when already on the target, for example at the first or last
            // chunk; endGesture then settles the content instead.
            if (target == position) {
                return false;
            }
            if (snapX) {
                // The other axis is brought back within range in the same animation.
                animateTo(target, clamp(getScrollY(), getMaxScrollY()));
            } else {
                animateTo(clamp(getScrollX(), getMaxScrollX()), target);
            }
            return true;
        }

        int x = getScrollX();
        int y = getScrollY();
        int maxX = getMaxScrollX();
        int maxY = getMaxScrollY();
        // An axis flings only towards room that exists. A negative velocity (finger moving left or
        // up) scrolls forward, so it needs x below maxX.
        boolean canMoveX = !isParentDisplaced(true) && ((velocityX < 0 && x < maxX) || (velocityX > 0 && x > 0));
        boolean canMoveY = !isParentDisplaced(false) && ((velocityY < 0 && y < maxY) || (velocityY > 0 && y > 0));
        if (!canMoveX && !canMoveY) {
            return false;
        }
        int overX = _horizontalOverscrollType == OverscrollType.DISTANCE_HALF ? getViewportWidth() / 2 : 0;
        int overY = _verticalOverscrollType == OverscrollType.DISTANCE_HALF ? getViewportHeight() / 2 : 0;
        // Velocity is negated because the scroll position moves opposite to the finger. overX and
        // overY let the scroller run past the edges by half a viewport before it springs back.
        _scroller.fling(x, y, canMoveX ? -Math.round(velocityX) : 0, canMoveY ? -Math.round(velocityY) : 0,
                0, maxX, 0, maxY, overX, overY);
        startAnimation();
        return true;
    }

    /**
     * The end of a gesture: unless a fling moves the content on, it settles on a chunk along the
     * snapping axis and back within its range.
     */
    private void endGesture() {
        // Skipped when a fling or other animation already moves the content. _inGesture is cleared
        // in every case, so a repeated call does nothing.
        if (_inGesture && !_flung && !_animating) {
            int x = getScrollX();
            int y = getScrollY();
            int targetX = isSnapping(true) ? snapTarget(true, x, _startChunkX) : clamp(x, getMaxScrollX());
            int targetY = isSnapping(false) ? snapTarget(false, y, _startChunkY) : clamp(y, getMaxScrollY());
            if (targetX != x || targetY != y) {
                animateTo(targetX, targetY);
            } else {
                // No movement is needed, but zoomed content is still told its visible area.
                onScrollSettled();
            }
        }
        _inGesture = false;
    }

    /**
     * The chunk to settle on: the nearest one, or the next one in the direction of the drag once
     * the drag went further than the snapping threshold.
     */
    private int snapTarget(boolean horizontal, int position, int startChunk) {
        // Example with chunks of 1000 px and a threshold of, say, 50 px: start chunk 2 at 2000,
        // released at 2060. The nearest chunk is 2, but 60 exceeds 50, so the content moves to
        // chunk 3.
        int displacement = position - chunkToPixels(horizontal, startChunk);
        int chunkPixels = Math.round((horizontal ? _chunkWidth * _scaleX : _chunkHeight * _scaleY));
        int threshold = Math.min(_snappingThreshold, chunkPixels / 2);
        int targetChunk = nearestChunk(horizontal, position);
        if (targetChunk == startChunk && Math.abs(displacement) > threshold) {
            targetChunk = startChunk + Integer.signum(displacement);
        }
        targetChunk = Math.max(0, Math.min(targetChunk, getChunkCount(horizontal) - 1));
        return chunkToPixels(horizontal, targetChunk);
    }

    private void animateTo(int x, int y) {
        // Distances are taken from the current pixel position, and _animationStep drives the
        // scroll frame by frame.
        _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), SETTLE_DURATION);
        startAnimation();
    }

    private void startAnimation() {
        // Removing the step first keeps a single step posted when an animation restarts.
        removeCallbacks(_animationStep);
        _animating = true;
        postOnAnimation(_animationStep);
    }

    /**
     * Stops a running animation where it is.
     */
    private void stopAnimation() {
        if (_animating) {
            removeCallbacks(_animationStep);
            // forceFinished leaves the content where it is, unlike finishAnimation, which jumps to
            // the end; onScrollSettled is not called here.
            _scroller.forceFinished(true);
            _animating = false;
        }
    }

    /**
     * Once the content is at rest, zoomed content is told which part of it is visible.
     */
    private void onScrollSettled() {
        // Only zoomed content gets the viewport; at the default scale nothing is told.
        if (isZoomed()) {
            Rect viewport = getVisibleContentRect();
            for (int i = 0; i < _contentView.getChildCount(); i++) {
                View child = _contentView.getChildAt(i);
                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setViewportWhenScaled(new Rect(viewport), true);
                }
            }
        }
    }

    /**
     * Zooms to the given scale, keeping the content under the focus point (in pixels of this view)
     * where it is.
     */
    private void zoomTo(float scaleX, float scaleY, float focusX, float focusY) {
        // This is the content point under the focus at the old scale. With scroll 100, focus 200
        // and scale 1 it is 300 units; at scale 2 that lies at 600 px, so the new scroll is 400.
        float contentX = (getScrollX() + focusX) / _scaleX;
        float contentY = (getScrollY() + focusY) / _scaleY;
        _scaleX = scaleX;
        _scaleY = scaleY;
        // relayout only requests a layout, but getMaxScrollX and getMaxScrollY already use the new
        // scale, so the clamping below is correct at once.
        relayout();
        int x = clamp(Math.round(contentX * scaleX - focusX), getMaxScrollX());
        int y = clamp(Math.round(contentY * scaleY - focusY), getMaxScrollY());
        scrollTo(x, y);
    }

    /**
     * Tells the content that can be scaled about a new scale.
     */
    private void notifyScalingFactor(float oldScale) {
        // Computed after the scale change, so the rectangle is in pixels at the new scale.
        Rect viewport = getVisibleContentRect();
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(_scaleX, oldScale, new Rect(viewport), false);
            }
        }
    }

    // /////////////////////////////////////////////////////////
    // HELPERS
    // /////////////////////////////////////////////////////////

    /**
     * Scrolls to a position in content units, kept exact unless it lies out of range.
     */
    private void scrollToUnscaled(float x, float y) {
        // For example, x of 250.4 units at scale 2 is pixel 501. If that is within range, 250.4 is
        // kept exactly instead of 250.5.
        int pixelX = Math.round(x * _scaleX);
        int pixelY = Math.round(y * _scaleY);
        int clampedX = clamp(pixelX, getMaxScrollX());
        int clampedY = clamp(pixelY, getMaxScrollY());
        // Only a clamped position is recomputed from pixels, and it is snapped onto a chunk edge
        // if one lies within a pixel.
        _unscaledX = clampedX == pixelX ? x : alignToChunk(clampedX / _scaleX, _chunkWidth, _scaleX);
        _unscaledY = clampedY == pixelY ? y : alignToChunk(clampedY / _scaleY, _chunkHeight, _scaleY);
        scrollTo(clampedX, clampedY);
    }

    /**
     * A content position within a pixel of a chunk boundary is taken as the boundary, so that
     * rounding to pixels does not move a position onto the chunk before.
     */
    private static float alignToChunk(float position, int chunk, float scale) {
        if (chunk > 0) {
            float boundary = Math.round(position / chunk) * (float) chunk;
            // The distance is compared in pixels, so the tolerance in content units shrinks as the
            // scale grows.
            if (Math.abs(position - boundary) * scale < 1f) {
                return boundary;
            }
        }
        return position;
    }

    private boolean isZoomed() {
        // A 0.1% tolerance, so float rounding of a restored scale does not count as zoomed.
        return _scaleX > _defaultScaleX * 1.001f || _scaleY > _defaultScaleY * 1.001f;
    }

    private boolean isSnapping(boolean horizontal) {
        // Zoomed content never snaps, so gestures then scroll freely.
        if (isZoomed()) {
            return false;
        }
        return horizontal
                ? _snappingType == SnappingType.HORIZONTAL_ONLY && _chunkWidth > 0
                : _snappingType == SnappingType.VERTICAL_ONLY && _chunkHeight > 0;
    }

    /**
     * @return how far a running gesture moved this view off the chunk it started on, along a
     *         snapping axis; 0 otherwise
     */
    private int getDisplacement(boolean horizontal) {
        if (!_inGesture || !isSnapping(horizontal)) {
            return 0;
        }
        // Measured in pixels, positive when scrolled beyond the start chunk.
        return horizontal ? getScrollX() - chunkToPixels(true, _startChunkX)
                : getScrollY() - chunkToPixels(false, _startChunkY);
    }

    private boolean isParentDisplaced(boolean horizontal) {
        // Checks every enclosing ScrollView2D, not just the nearest one.
        for (ScrollView2D parent = getParentScrollView(); parent != null; parent = parent.getParentScrollView()) {
            if (parent.getDisplacement(horizontal) != 0) {
                return true;
            }
        }
        return false;
    }

    private ScrollView2D getParentScrollView() {
        ViewParent parent = getParent();
        // Climbs past ordinary view groups, such as the content view, to the nearest ScrollView2D;
        // the result is null when there is none.
        while (parent != null && !(parent instanceof ScrollView2D)) {
            parent = parent.getParent();
        }
        return (ScrollView2D) parent;
    }

    private int getChunkCount(boolean horizontal) {
        float chunks = horizontal ? _xChunks : _yChunks;
        // At least one chunk, even for zero or negative counts.
        return Math.max(1, (int) Math.ceil(chunks - 0.001f));
    }

    private int nearestChunk(boolean horizontal, int position) {
        float chunkPixels = horizontal ? _chunkWidth * _scaleX : _chunkHeight * _scaleY;
        if (chunkPixels <= 0f) {
            return 0;
        }
        // Rounds to the nearest chunk: with 1000 px chunks, position 1499 is chunk 1 and 1500 is
        // chunk 2.
        int chunk = Math.round(position / chunkPixels);
        return Math.max(0, Math.min(chunk, getChunkCount(horizontal) - 1));
    }

    private int chunkToPixels(boolean horizontal, int chunk) {
        int position = horizontal ? Math.round(chunk * _chunkWidth * _scaleX) : Math.round(chunk * _chunkHeight * _scaleY);
        // Clamped so that the last chunk of a fractional grid maps to the maximum scroll. With 2.5
        // chunks of 1000 px and a 1000 px viewport, chunk 2 would be at 2000, but the maximum is
        // 1500.
        return clamp(position, horizontal ? getMaxScrollX() : getMaxScrollY());
    }

    private static int clamp(int position, int max) {
        return Math.max(0, Math.min(position, max));
    }

    private int getViewportWidth() {
        return getWidth() > 0 ? getWidth() : _fallbackViewportWidth;
    }

    private int getViewportHeight() {
        return getHeight() > 0 ? getHeight() : _fallbackViewportHeight;
    }

    private int getContentWidthPixels() {
        // Without a chunk width the content is exactly the viewport, so that axis cannot scroll.
        return _chunkWidth > 0 ? Math.round(_chunkWidth * _xChunks * _scaleX) : getViewportWidth();
    }

    private int getContentHeightPixels() {
        return _chunkHeight > 0 ? Math.round(_chunkHeight * _yChunks * _scaleY) : getViewportHeight();
    }

    private int getMaxScrollX() {
        return Math.max(0, getContentWidthPixels() - getViewportWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getContentHeightPixels() - getViewportHeight());
    }

    /**
     * @return the visible part of the content view, in its pixels
     */
    private Rect getVisibleContentRect() {
        // In pixels of the content view, not content units.
        return new Rect(getScrollX(), getScrollY(), getScrollX() + getViewportWidth(),
                getScrollY() + getViewportHeight());
    }

    private void relayout() {
        // Both views need a new measure: this view re-measures the content view, which re-measures
        // its children at the new scale.
        _contentView.requestLayout();
        requestLayout();
    }

    // /////////////////////////////////////////////////////////
    // LAYOUT
    // /////////////////////////////////////////////////////////

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Without chunks the content view matches this view's measured size, not the fallback
        // viewport.
        int contentWidth = _chunkWidth > 0 ? getContentWidthPixels() : width;
        int contentHeight = _chunkHeight > 0 ? getContentHeightPixels() : height;
        _contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content view always sits at the origin; scrolling moves it, layout does not.
        _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
        // A new size can leave the position out of range; a gesture or animation settles it itself.
        if (!_inGesture && !_animating) {
            scrollToUnscaled(_unscaledX, _unscaledY);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The range, offset and extent are given in pixels, so standard scrollbars follow the
        // zoom.
        return getContentWidthPixels();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollX();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getViewportWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getContentHeightPixels();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getViewportHeight();
    }

    /**
     * Holds the content. A child lies at the margins of its layout params, with their width and
     * height, all in content units scaled to pixels; a width or height that is not a size reaches
     * to the content's edge.
     */
    private final class ContentView extends ViewGroup {
        private final Rect _frame = new Rect();

        ContentView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the exact size that ScrollView2D.onMeasure gives it.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    computeFrame(child, _frame);
                    // Each child is measured to exactly its scaled frame; a negative size becomes
                    // 0.
                    child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, _frame.width()), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(Math.max(0, _frame.height()), MeasureSpec.EXACTLY));
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    computeFrame(child, _frame);
                    // The child is placed at the frame's top-left corner with the size set in
                    // onMeasure.
                    child.layout(_frame.left, _frame.top, _frame.left + child.getMeasuredWidth(),
                            _frame.top + child.getMeasuredHeight());
                }
            }
        }

        private void computeFrame(View child, Rect frame) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int leftMargin = 0;
            int topMargin = 0;
            if (params instanceof MarginLayoutParams) {
                leftMargin = ((MarginLayoutParams) params).leftMargin;
                topMargin = ((MarginLayoutParams) params).topMargin;
            }
            // For example, two children of width 1 at margins 0 and 1, scaled by 1.5, span 0 to 2
            // and 2 to 3. They differ in width but leave no gap.
            frame.left = Math.round(leftMargin * _scaleX);
            frame.top = Math.round(topMargin * _scaleY);
            // The far edges are rounded on their own, so that neighbouring children meet exactly.
            frame.right = params.width >= 0 ? Math.round((leftMargin + params.width) * _scaleX) : getMeasuredWidth();
            frame.bottom = params.height >= 0 ? Math.round((topMargin + params.height) * _scaleY) : getMeasuredHeight();
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
            // Params of any other type are converted by generateLayoutParams(LayoutParams), which
            // keeps width and height with zero margins.
            return params instanceof MarginLayoutParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
            return new MarginLayoutParams(params);
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            // A child added without params fills the whole content.
            return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }
    }
}
