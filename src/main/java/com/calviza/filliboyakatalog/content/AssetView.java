/*
 * Ties a renderer's blocking output to an Android view. Lifecycle callbacks, immediate-screen
 * events and scale or viewport updates all funnel into updateLoadState or rerender, which use
 * shouldBeLoaded to decide whether to start a background render or drop the bitmap. A generation
 * counter guarded by the view's monitor lets unload and rerender void renders already in flight.
 * onRenderFinished swaps in the new bitmap and releases the old one outside the lock. onDraw reads
 * the same state under the lock and places a viewport-sized bitmap by its crop box.
 */
package com.calviza.filliboyakatalog.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegate;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Asset;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.image.RefCountedBitmap;
import com.calviza.filliboyakatalog.utils.BitmapUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

/**
 * Shows one asset (a raster image or a PDF page) as a bitmap stretched over the view. The bitmap
 * is loaded through the renderer on a background thread while the view is in or near view (in the
 * far window too for background content), and released when the view moves further away.
 *
 * A viewport-sized renderer draws only the visible part of the asset at the displayed scale: it
 * loads only while in view and zoomed in, and is rendered again when the scale or the viewport
 * settles (a "slow" change).
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
    /**
     * Filled by the application graph in the constructor; render work runs on _executor.
     */
    @Inject
    BackgroundExecutor _executor;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    MemoryManager _memoryManager;

    /**
     * Fixed for the view's lifetime; isViewportSized decides which load rule shouldBeLoaded
     * applies.
     */
    protected final RendererFactory.Renderer _renderer;
    protected final Asset _asset;
    /**
     * Compared with TILE_BACKGROUND and OVERLAY_BACKGROUND to decide loading in the far window.
     */
    protected final LoadPriority.ContentType _contentType;
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Holds one reference owned by this view; every replacement releases the previous one so
     * references stay balanced.
     */
    @GuardedBy("this")
    private RefCountedBitmap _bitmap = null;

    /**
     * Raised by every unload and re-render, so a render that finishes after it is dropped.
     */
    @GuardedBy("this")
    private int _loadGeneration = 0;

    /**
     * True while a render for the current generation is pending or has delivered its bitmap.
     */
    @GuardedBy("this")
    private boolean _loadRequested = false;

    /**
     * Starts at the default factor, so a viewport-sized view doesn't count as zoomed in, and
     * doesn't load, until setScalingFactor raises it above that.
     */
    @GuardedBy("this")
    private float _scale = DEFAULT_SCALING_FACTOR;

    /**
     * The visible part of the view, in pixels of the asset shown at _scale.
     */
    @GuardedBy("this")
    private final Rect _viewport = new Rect();

    /**
     * Bitmap filtering smooths the stretch from bitmap size to view size.
     */
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by onDraw on every frame instead of allocating a Rect per draw.
     */
    private final Rect _destRect = new Rect();

    public AssetView(Context context, RendererFactory.Renderer renderer, Asset asset, LoadPriority.ContentType contentType)
    {
        // super must come first; the injection right after it fills the executor, bitmap utilities
        // and memory manager before any callback can reach updateLoadState.
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        if (renderer == null)
        {
            throw new IllegalArgumentException("Renderer is null");
        }
        if (asset == null)
        {
            throw new IllegalArgumentException("Asset is null");
        }

        _renderer = renderer;
        _asset = asset;
        _contentType = contentType;

        // Each override calls super before updateLoadState, so the load decision is made after the
        // base delegate has handled the transition.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                updateLoadState();
            }

            @Override
            public void onNear(int subPriority)
            {
                super.onNear(subPriority);
                updateLoadState();
            }

            @Override
            public void onFar(int subPriority)
            {
                super.onFar(subPriority);
                updateLoadState();
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                updateLoadState();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                updateLoadState();
            }
        };
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Always reports false and leaves the view's layer type as it is.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        // Zero whenever this state wouldn't hold a bitmap or the asset size is unknown or invalid;
        // otherwise an estimate for the asset's own width and height.
        if (!shouldBeLoaded(state) || _asset.size == null || !_asset.size.isValid())
        {
            return 0;
        }
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(_asset.size.width, _asset.size.height);
    }

    /**
     * Loads at once when entering the immediate window, ahead of the lifecycle windows, unless a
     * viewport-sized renderer should not be loaded yet.
     */
    @Override
    public void onImmediateScreenEnter()
    {
        // A whole-asset renderer loads on entry whatever the lifecycle state; requestLoad ignores
        // the call if a render is already pending or done.
        if (!_renderer.isViewportSized() || shouldBeLoaded(_lifecycleDelegate.getLifecycleState()))
        {
            requestLoad();
        }
    }

    @Override
    public void onImmediateScreenExit()
    {
    }

    /**
     * @param newScale Pixels per pixel of the asset's own size, as the asset is shown now
     * @param oldScale The scale before
     * @param viewport The visible part of this view, in its pixels at the new scale
     * @param slowScaling true when the scale has settled, so a sharp viewport layer is worth
     *            rendering
     */
    @Override
    public void setScalingFactor(float newScale, float oldScale, Rect viewport, boolean slowScaling)
    {
        synchronized (this)
        {
            // The negated test also rejects NaN, which a plain <= 0 check would let through; a
            // rejected scale leaves the viewport unchanged too.
            if (!(newScale > 0f))
            {
                return;
            }
            _scale = newScale;
            setViewport(viewport);
        }

        // Whole-asset renderers ignore scale changes, because their bitmap is the asset at its own
        // size, stretched by onDraw.
        if (_renderer.isViewportSized())
        {
            if (slowScaling)
            {
                // A settled scale voids the current render and starts one at the new size. While
                // the scale is still moving, only the load decision is refreshed, so zooming back
                // to the default scale unloads the sharp layer.
                rerender();
            }
            else
            {
                updateLoadState();
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean slowScaling)
    {
        synchronized (this)
        {
            setViewport(viewport);
        }

        // Panning that hasn't settled keeps the old sharp bitmap; only a slow change renders the
        // newly visible area.
        if (_renderer.isViewportSized() && slowScaling)
        {
            rerender();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        synchronized (this)
        {
            // Reading under the lock means the bitmap can't be released during this draw, since
            // the swap that comes before every release needs the same lock.
            Bitmap bitmap = _bitmap != null ? _bitmap.getBitmap() : null;
            // A recycled bitmap is skipped, leaving the view blank for this frame.
            if (bitmap == null || bitmap.isRecycled())
            {
                return;
            }

            Rect crop = _bitmap.getViewport();
            if (crop == null || _asset.size == null || !_asset.size.isValid())
            {
                // A whole-asset bitmap, or one whose asset size is unknown, is stretched over the
                // full view.
                _destRect.set(0, 0, getWidth(), getHeight());
            }
            else
            {
                // The crop box is in pixels of the asset shown at the bitmap's scale; map it onto
                // this view's own size.
                float scaleX = getWidth() / (_asset.size.width * _bitmap.getScalingFactor());
                float scaleY = getHeight() / (_asset.size.height * _bitmap.getScalingFactor());
                // Example: asset 1000x800, view 1000x800 and bitmap scale 2 give scaleX = scaleY =
                // 0.5, so crop (400,200)-(1200,1000) lands at (200,100)-(600,500).
                _destRect.set(Math.round(crop.left * scaleX), Math.round(crop.top * scaleY),
                        Math.round(crop.right * scaleX), Math.round(crop.bottom * scaleY));
            }
            // A null source rect draws the whole bitmap into _destRect, scaling it as needed.
            canvas.drawBitmap(bitmap, null, _destRect, _paint);
        }
    }

    /**
     * Whether the bitmap is held in the given lifecycle state.
     */
    protected boolean shouldBeLoaded(IContentLifecycle.LifecycleState state)
    {
        if (_renderer.isViewportSized())
        {
            // Outside the in-view state, or at or below the default scale, a viewport-sized layer
            // is unloaded.
            return state == IContentLifecycle.LifecycleState.IN_VIEW && isZoomedIn();
        }

        switch (state)
        {
            case IN_VIEW:
            case NEAR:
                return true;
            case FAR:
                return _contentType == LoadPriority.ContentType.TILE_BACKGROUND
                        || _contentType == LoadPriority.ContentType.OVERLAY_BACKGROUND;
            default:
                return false;
        }
    }

    private synchronized boolean isZoomedIn()
    {
        // Strictly greater, so exactly the default scale counts as not zoomed.
        return _scale > DEFAULT_SCALING_FACTOR;
    }

    /**
     * Callers hold the lock, as _viewport is guarded by this.
     */
    private void setViewport(Rect viewport)
    {
        // Copied rather than kept, so the caller may reuse its Rect. Null empties the viewport,
        // and PdfRenderer then renders nothing because an empty crop can't intersect.
        if (viewport != null)
        {
            _viewport.set(viewport);
        }
        else
        {
            _viewport.setEmpty();
        }
    }

    private void updateLoadState()
    {
        // Runs on whatever thread the callback or scale update arrives on; both branches take the
        // lock themselves.
        if (shouldBeLoaded(_lifecycleDelegate.getLifecycleState()))
        {
            requestLoad();
        }
        else
        {
            unload();
        }
    }

    /**
     * Starts a render unless one is pending or done. The finished bitmap replaces the shown one.
     */
    private void requestLoad()
    {
        // Everything the render needs is copied under the lock, so the background task never reads
        // the view's mutable fields.
        final int generation;
        final Dimension displaySize;
        final Rect viewport;
        synchronized (this)
        {
            // Stays true after a bitmap arrives, so repeated in-view or near callbacks don't
            // render again until unload or rerender clears it.
            if (_loadRequested)
            {
                return;
            }
            _loadRequested = true;
            // The task carries this generation; if unload or rerender raises the counter
            // meanwhile, onRenderFinished discards the result.
            generation = _loadGeneration;
            displaySize = getDisplaySize();
            viewport = new Rect(_viewport);
        }

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                RefCountedBitmap bitmap = null;
                try
                {
                    // Runs on the executor thread; a failed render and an OutOfMemoryError both
                    // reach onRenderFinished with null.
                    bitmap = _renderer.render(displaySize, viewport);
                }
                catch (OutOfMemoryError e)
                {
                    DpsLog.w(DpsLogCategory.MEMORY, "Out of memory loading %s", _asset.uri);
                    // Reports this view and its current lifecycle state to the memory manager
                    // before the load ends as a failed render.
                    _memoryManager.onOutOfMemory(AssetView.this, _lifecycleDelegate.getLifecycleState());
                }
                onRenderFinished(generation, bitmap);
            }
        });
    }

    private void onRenderFinished(int generation, RefCountedBitmap bitmap)
    {
        RefCountedBitmap oldBitmap = null;
        synchronized (this)
        {
            if (generation != _loadGeneration)
            {
                // Unloaded or superseded meanwhile.
                if (bitmap != null)
                {
                    // A stale bitmap is released here, since this call holds its only reference.
                    bitmap.release();
                }
                return;
            }

            if (bitmap == null)
            {
                // Allows a later lifecycle change to try again.
                _loadRequested = false;
                // A failed whole-asset render returns with the view unchanged. A failed
                // viewport-sized render falls through and replaces the shown bitmap with null, so
                // onDraw then draws nothing.
                if (!_renderer.isViewportSized())
                {
                    return;
                }
            }

            oldBitmap = _bitmap;
            _bitmap = bitmap;
        }

        // Released outside the lock and after the swap, so a draw already in progress finishes
        // with it first.
        if (oldBitmap != null)
        {
            oldBitmap.release();
        }
        // Ready only when a bitmap was delivered; postInvalidate is used because this runs off the
        // UI thread.
        _lifecycleDelegate.setReadyToDisplay(bitmap != null);
        postInvalidate();
    }

    /**
     * Renders again with the current scale and viewport; the shown bitmap stays until the new one
     * replaces it.
     */
    private void rerender()
    {
        synchronized (this)
        {
            // Raising the generation drops any render in flight, and clearing the request flag
            // lets updateLoadState start a new one at the current scale and viewport.
            _loadGeneration++;
            _loadRequested = false;
        }
        updateLoadState();
    }

    private void unload()
    {
        RefCountedBitmap oldBitmap;
        synchronized (this)
        {
            // A render still running will release its result on arrival instead of installing it.
            _loadGeneration++;
            _loadRequested = false;
            oldBitmap = _bitmap;
            _bitmap = null;
        }

        if (oldBitmap != null)
        {
            oldBitmap.release();
            // Redraws only if something was shown; the ready flag is cleared either way.
            postInvalidate();
        }
        _lifecycleDelegate.setReadyToDisplay(false);
    }

    /**
     * The size the whole asset is shown at: its own size times the scale.
     */
    @GuardedBy("this")
    private Dimension getDisplaySize()
    {
        if (_asset.size == null)
        {
            // With no known asset size, the view's current size is used, unscaled.
            return new Dimension(getWidth(), getHeight());
        }
        // Example: a 1024x768 asset at scale 2.5 gives 2560x1920.
        return new Dimension(Math.round(_asset.size.width * _scale), Math.round(_asset.size.height * _scale));
    }
}
