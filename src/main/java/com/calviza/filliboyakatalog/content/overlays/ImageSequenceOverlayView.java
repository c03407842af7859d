package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.analytics.overlays.ITrackableOverlay;
import com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker;
import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.content.MemoryManager;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Asset;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.ImageSequenceOverlay;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnDoubleTapListener;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnGestureListener;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;
import com.calviza.filliboyakatalog.utils.BitmapUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Overlay view that plays or scrubs through a sequence of images.
 * 
 * Threading Model: a prerendering thread decodes frames into a small buffer, a drawing thread swaps them in at the
 * configured frame rate and asks the UI thread to draw, and a scrolling thread decodes frames while swiping or flinging.
 */
public class ImageSequenceOverlayView extends View implements IContent, HasOnGestureListener, HasOnDoubleTapListener, ITrackableOverlay
{
    @Inject
    SignalFactory _signalFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    MemoryManager _memoryManager;

    OverScroller _scroller;
    private final float MAX_FLING_PIXEL_VELOCITY = 2500f; // Upper bound for the horizontal fling velocity
    private final float FLING_FRICTION = .01f; // Friction applied to the scroller while flinging

    private final ImageSequenceOverlay _overlay;
    private OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    private Orientation _orientation;
    // //////////////////////////////////
    // Prerendering and drawingThread Variables
    // //////////////////////////////////
    int _currentRenderIndex = -1;// The last decoded frame, reset when a prerendering thread is created
    private int _availableBufferIndex; // The next index in the bitmapbuffer/bitmap array to decode(prerender).
    private int _currentBufferIndex = -1; // The current index in the bitmapbuffer/bitmap array that should be drawn.
    BitmapFactory.Options _currBitmap = null; // This bitmap always draws on the UI thread.
    private int _remainingLoopCount; // Playback continues until this reaches 0
    private int _loopEndIndex; // The frame at which a loop is counted: _sequencePaths.length-1, 0 or the frame playback started from
    private int _numberOfAliveBitmaps = 0; // The number of decoded bitmaps in the buffer that are waiting to be drawn
    private int _currentDrawIndex = -1; // The current frame number that needs to be drawn from the sequence.
    private long _previousDrawTimeStamp = 0;// The timestamp of the last invalidate, used for calculating lag
    private long _timeDiffFromLastFrame = 0;// The time difference between the current and previous drawn frame
    private int _timeBetweenEachDraw = 0; // basically the framerate in ms. Calculated in constructor as (1000/framesPerSec)

    // //////////////////////////////////
    // Memory Variables
    // //////////////////////////////////
    private int _bufferSize = MAX_BUFFER_SIZE; // Number of slots in the bitmap buffer, never more than the number of frames
    private int _maxBitmapSize = 0;
    private int _inSampleSize = 0; // = 2^n, how much smaller to scale down the original bitmap
    private final int _inViewMemoryEstimate;

    // //////////////////////////////////
    // GestureListener Variables
    // //////////////////////////////////
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    float _framePerPixel = 0f; // The number of frames it has to advance when user swipes one pixel

    private boolean _wasFlingingWhenTapHappened = false; // Set when a touch stopped a running fling, so that the tap does not toggle playback

    String[] _sequencePaths;
    private BitmapFactory.Options[] _bitmapBuffer;

    // Prerendering/Drawing/Scrolling threads
    ImageSequencePrerenderingThread _prerenderingThread;
    ImageSequenceDrawingThread _drawingThread;
    ImageSequenceScrollingThread _scrollingThread;

    private final Object _drawLock = new Object();
    private final Object _sleepLock = new Object();
    private final Object _setImageBitmapLock = new Object();
    private final AtomicBoolean _hasUIDrawBitmap = new AtomicBoolean(true); // This will be set to TRUE as soon as we finish drawing the bitmap on UI thread

    final AtomicBoolean _drawOnAttach = new AtomicBoolean(false);

    private Rect _viewRect = new Rect(0, 0, 0, 0);

    static final int MAX_BUFFER_SIZE = 2;

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation, BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService)
    {
        super(context);

        // Inject dependencies
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        if (overlay == null) throw new IllegalArgumentException("Overlay is null");
        _overlay = overlay;
        _orientation = orientation;
        _tracker = new OverlayTracker(_overlay, article, OverlayType.IMAGE_SEQUENCE);

        if (_overlay.contentDescriptionForAutomation != null) setContentDescription(_overlay.contentDescriptionForAutomation);

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _executor, activityLifecycleService)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                DpsLog.d(DpsLogCategory.OVERLAYS, "[%s] ImageSequence InView Current:[%s/%s], reverseImageOrder[%s], framePerSecond [%s], autoPlayStopAtLast [%s], loopCount [%s]", _overlay.id, _currentDrawIndex, _sequencePaths != null ? _sequencePaths.length : 0, _overlay.reverseImageOrder,
                    _overlay.framesPerSecond, _overlay.autoPlayStopAtLast, _overlay.loopCount);
                _lifecycleDelegate.setReadyToDisplay(true);
                if (_overlay.autoStart && _sequencePaths != null) startPrerenderingThread();
            }

            @Override
            public void onNear(int subPriority)
            {
                super.onNear(subPriority);
                // Near the view, buffered frames are freed but the current frame is kept. The
                // states that are further away reset everything.
                unloadBitmapBuffers();
                stopScrollingThread();
                _lifecycleDelegate.setReadyToDisplay(false);
            }

            @Override
            public void onFar(int subPriority)
            {
                super.onFar(subPriority);
                resetToInitialState();
                _lifecycleDelegate.setReadyToDisplay(false);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                resetToInitialState();
                stopScrollingThread();
                _lifecycleDelegate.setReadyToDisplay(false);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                resetToInitialState();
                stopScrollingThread();
                _lifecycleDelegate.setReadyToDisplay(false);
            }

            @Override
            public void onAutoStart()
            {
                if (_sequencePaths == null) return;
                _tracker.trackStart(true);
                initLoop();
                startPrerenderingThread();
                // Posting the redraw needs a handler, which exists only once the view is attached.
                // Otherwise drawing is deferred to onAttachedToWindow.
                if (ImageSequenceOverlayView.this.getHandler() != null) startDrawingThread();
                else _drawOnAttach.set(true);
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                resetToInitialState();
                stopScrollingThread();
                _lifecycleDelegate.setReadyToDisplay(false);
            }
        };

        // Get the max bitmap size based on the display size
        _maxBitmapSize = getMaxBitmapSize();
        setPadding(0, 0, 0, 0);

        List<Asset> sequenceAssets = null;

        if (_orientation == Orientation.LANDSCAPE && _overlay.landscapeAssets != null) sequenceAssets = _overlay.landscapeAssets;
        else if (_orientation == Orientation.PORTRAIT && _overlay.portraitAssets != null) sequenceAssets = _overlay.portraitAssets;

        if (sequenceAssets != null)
        {
            _sequencePaths = new String[sequenceAssets.size()];

            if (_overlay.reverseImageOrder)
            {
                for (int i = 0; i < _sequencePaths.length; i++)
                    _sequencePaths[i] = sequenceAssets.get(_sequencePaths.length - 1 - i).uri.getPath();
            }
            else
            {
                for (int i = 0; i < _sequencePaths.length; i++)
                    _sequencePaths[i] = sequenceAssets.get(i).uri.getPath();
            }

            // With a single frame the buffer has one slot. The prerendering thread only decodes
            // while alive bitmaps are fewer than _bufferSize - 1, but never fewer than 1.
            if (_bufferSize > sequenceAssets.size()) _bufferSize = sequenceAssets.size();
            _availableBufferIndex = 0;
            // With 25 frames per second this gives 40 ms. A framesPerSecond of zero gives float
            // infinity, and the int cast turns that into Integer.MAX_VALUE.
            _timeBetweenEachDraw = (int) (1000f / _overlay.framesPerSecond);// framerate in ms

            // All frames are assumed to share the first asset's dimensions. The sample size and
            // the memory estimate are both derived from this one size.
            Dimension fullDimension = sequenceAssets.get(0).size;// get it from the first imagePath, one has to have the same dimension as the rest
            _inSampleSize = getMinimumInSampleSize(fullDimension, _maxBitmapSize);

            // use inview estimate for now.. just in case we get the onWarning callbacks
            int numDecodedBitmaps = Math.min(_sequencePaths.length, 3);//Max number of decoded bitmaps are 3 (two for buffer, and one for the current bitmap drawn on the canvas)
            // The estimate covers up to three decoded frames. Java evaluates this left to right,
            // so the product is divided by _inSampleSize and then multiplied by it again. For
            // example, an estimate of 8,000,000 bytes with 3 bitmaps and a sample size of 2 gives
            // 24,000,000 / 2 * 2 = 24,000,000, not a quarter of it.
            _inViewMemoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(fullDimension.width, fullDimension.height) * numDecodedBitmaps / _inSampleSize * _inSampleSize;

        }
        else
        {
            _inViewMemoryEstimate = 0;
        }

        // Initialize scroller for swiping
        if (_overlay.swipeEnabled) _scroller = new OverScroller(context);
        else _scroller = null;

        // initialize gesture detector
        _gestureListener = initializeGestureDetector();
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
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
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        switch (lifecycleState)
        {
            case IN_VIEW:
                return _inViewMemoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public void onDraw(Canvas c)
    {
        super.onDraw(c);
        if (_currBitmap != null)
        {
            // The lock order is _setImageBitmapLock, then _currBitmap. The drawing thread waits on
            // the first lock for this notify.
            synchronized (_setImageBitmapLock)
            {
                synchronized (_currBitmap)
                {
                    if (isUsableBitmap(_currBitmap.inBitmap))
                    {
                        // _viewRect is a rect correlating to the size of the UI thread canvas object!
                        final int bitmapW = getWidth();
                        final int bitmapH = getHeight();
                        _viewRect.set(0, 0, bitmapW, bitmapH);
                        c.drawBitmap(_currBitmap.inBitmap, null, _viewRect, null);
                        _lifecycleDelegate.setReadyToDisplay(true);
                    }
                }
                // Let the drawing thread know that the UI thread is done with the current bitmap
                _hasUIDrawBitmap.set(true);
                _setImageBitmapLock.notify();
            }
        }
    }

    private void initLoop()
    {
        // A loop is counted each time the drawing index reaches _loopEndIndex. Playback stops when
        // the count hits 0, so a negative loopCount never stops it.
        _remainingLoopCount = _overlay.loopCount;
        if (_overlay.autoPlayStopAtLast)
        {
            // With stop-at-last, each pass is counted when the last frame is drawn.
            _loopEndIndex = _sequencePaths.length - 1;
        }
        else if (_currentDrawIndex < 0)
        {
            _loopEndIndex = 0;
            // The first frame drawn is index 0, so count one extra pass for a finite loop count
            if (_remainingLoopCount > 0) _remainingLoopCount++;
        }
        else
        {
            // When resuming from a mid-sequence frame, a loop is counted on returning to that
            // frame.
            _loopEndIndex = _currentDrawIndex;
        }
    }

    private synchronized int getNumberOfAliveBitmaps()
    {
        return _numberOfAliveBitmaps;
    }

    private synchronized void incrementAliveBitmaps()
    {
        _numberOfAliveBitmaps++;
    }

    private synchronized void decrementAliveBitmaps()
    {
        _numberOfAliveBitmaps--;
    }

    private synchronized void resetNumberOfAliveBitmaps()
    {
        _numberOfAliveBitmaps = 0;
    }

    /**************************************************
     * <p>
     * Swiping gestures to scroll through bitmap sequence
     * <p>
     **************************************************/

    private OnGestureListener.SimpleOnGestureListener initializeGestureDetector()
    {
        return new OnGestureListener.SimpleOnGestureListener()
        {

            private int frameToDraw = 0;// The index of the frame in _sequencePaths that should be drawn
            private int totalPixelsScrolled = 0; // Dragged or flung, which ever
            private int frameIndexWhenSwipeStarted = -1;// The frameIndex when we place our finger down, reset at onDown

            @Override
            public boolean onDown(MotionEvent ignore)
            {
                if (_overlay.swipeEnabled)
                {
                    // One full screen-width swipe spans 1.25 times the frame count. For example,
                    // 40 frames on a 800 px view gives 0.0625 frames per pixel, so 16 px moves one
                    // frame.
                    _framePerPixel = (_sequencePaths.length * 1.25f) / getWidth();
                    totalPixelsScrolled = 0;
                    frameIndexWhenSwipeStarted = _currentDrawIndex;

                    _lifecycleDelegate.manuallyStart();

                    startScrollingThread();

                    // Remember whether this touch stopped a running fling, then stop it
                    _wasFlingingWhenTapHappened = _scroller.computeScrollOffset();
                    _scroller.forceFinished(true);
                }

                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent ignore)
            {
                handleTap();
                return false;
            }

            @Override
            public boolean onUp(MotionEvent ignore)
            {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent ignore)
            {
                // Return true if there's a tap listener, OR if we tapped to stop the fling.
                return _overlay.tapEnabled || _wasFlingingWhenTapHappened;
            }

            @Override
            public boolean onDoubleTap(MotionEvent arg0)
            {
                if (_overlay.tapEnabled) resetToInitialState();
                return _overlay.tapEnabled;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D proposedDeltaView)
            {
                OnGestureListener.ScrollDescriptor scrollDescriptor = null;
                if (_overlay.swipeEnabled)
                {
                    scrollDescriptor = new OnGestureListener.ScrollDescriptor();
                    scrollDescriptor.delta.x = 0;
                    scrollDescriptor.delta.y = 0;
                    scrollDescriptor.consumed.x = proposedDeltaView.x;
                    scrollDescriptor.consumed.y = proposedDeltaView.y;
                }
                return scrollDescriptor;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D remaining, OnGestureListener.Vector2D delta, OnGestureListener.ScrollDescriptor scrollDescriptor)
            {
                if (_drawingThread != null && _drawingThread.isAlive())
                {
                    stopDrawingThread();
                    stopPrerenderingThread();
                    frameIndexWhenSwipeStarted = _currentDrawIndex;
                }

                // Horizontal Swipe to scroll through image sequence. Scroll RIGHT to go back, LEFT to go forward!
                totalPixelsScrolled -= delta.x;

                frameToDraw = frameIndexWhenSwipeStarted + (int) (_framePerPixel * totalPixelsScrolled);

                // Wrap around when circular viewing is enabled, otherwise clamp to the frame range
                if (_overlay.circularViewEnabled) frameToDraw = (frameToDraw + _sequencePaths.length) % _sequencePaths.length;
                else
                {
                    if (frameToDraw < 0) frameToDraw = 0;
                    else if (frameToDraw > _sequencePaths.length - 1) frameToDraw = _sequencePaths.length - 1;
                }

                _scrollingThread.requestFrame(frameToDraw);

                return delta;
            }

            @Override
            public boolean onFling(MotionEvent ignore, MotionEvent ignore2, float velocityX, float velocityY)
            {
                boolean result = false; // Returning true for the onFling method implies that we consumed the event. Only consume the event if enabled explicitly.

                if (_overlay.swipeEnabled)
                {
                    result = true;
                    _tracker.trackStart(false);

                    int resolvedVelocityX; // The resolved X velocity.
                    // Fling speed is limited to ±2500 px/s in both directions before the fling is
                    // started.
                    if (velocityX > 0) resolvedVelocityX = (int) Math.min(MAX_FLING_PIXEL_VELOCITY, velocityX); // Fling right
                    else resolvedVelocityX = (int) Math.max(-MAX_FLING_PIXEL_VELOCITY, velocityX); // Fling left
                    _scroller.setFriction(FLING_FRICTION);

                    DpsLog.i(DpsLogCategory.OVERLAYS,
                        "[M][%s] ImageSequence onFling velocityX[%s], velocityY[%s], MAX_PIXEL_VELOCITY[%s] fling(%s) _framePerPixel[%s]",
                        _overlay.id,
                        velocityX,
                        velocityY,
                        MAX_FLING_PIXEL_VELOCITY,
                        resolvedVelocityX,
                        _framePerPixel);

                    _scroller.forceFinished(true);
                    // The bounds are unlimited, so the frame index is clamped or wrapped in
                    // fling() rather than by the scroller.
                    _scroller.fling(0, 0, resolvedVelocityX, (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 1);
                    _scrollingThread.requestFling();
                }

                return result;
            }
        };
    }

    private void resetToInitialState()
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "[M][%s] ImageSequence resetToInitialState [%s]", _overlay.id, _currentDrawIndex);
        _tracker.trackStop();
        unloadBitmapBuffers(); // stop the drawing and prerendering threads, which clears the buffer
        if (_currBitmap != null)
        {
            synchronized (_currBitmap)
            {
                if (isUsableBitmap(_currBitmap.inBitmap))
                {
                    _currBitmap.inBitmap.recycle();
                    _currBitmap.inBitmap = null;
                }
            }
        }
        _currentDrawIndex = -1;
        invalidate();
    }

    /**************************************************
     * 
     * Decodes an image into the given holder, reusing its bitmap through inBitmap where possible.
     * 
     * This method returns null when decoding fails
     * 
     **************************************************/
    private BitmapFactory.Options decodeFile(BitmapFactory.Options bitmapHolder, String imagePath)
    {
        // Need to create the holder if it is null
        if (bitmapHolder == null)
        {
            bitmapHolder = new BitmapFactory.Options();
            bitmapHolder.inSampleSize = _inSampleSize;
            bitmapHolder.inMutable = true;
        }
        else if (bitmapHolder.inBitmap != null)
        {
            // The old bitmap can only be reused when the sample size is one
            if (bitmapHolder.inSampleSize == 1)
            {
                // We can save it, if there was an old reference and the sample size is still one!
            }
            else
            {
                bitmapHolder.inBitmap.recycle();
                bitmapHolder.inBitmap = null;
            }
        }

        Bitmap decodedBitmap = null;
        try
        {
            decodedBitmap = BitmapFactory.decodeFile(imagePath, bitmapHolder);
        }
        catch (OutOfMemoryError e)
        {
            DpsLog.d(DpsLogCategory.MEMORY, "[P][%s] ImageSequence decodeFile(%s) Out of memory encountered, reporting to memory manager", _overlay.id, imagePath);
            _memoryManager.onOutOfMemory(_overlay, _lifecycleDelegate.getLifecycleState());
        }

        if (decodedBitmap == null)
        {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) BitmapFactory.decodeFile returned null", _overlay.id, imagePath);
            return null;
        }
        // On success the holder carries the decoded bitmap, so the next call with this holder can
        // reuse it.
        bitmapHolder.inBitmap = decodedBitmap;

        return bitmapHolder;
    }

    /**
     * Toggles playback on tap. Returns true if the tap was handled
     */
    private boolean handleTap()
    {
        boolean handled = false;
        if (!_wasFlingingWhenTapHappened && _overlay.tapEnabled)
        {
            if (_drawingThread != null && _drawingThread.isAlive())
            {
                stopDrawingThread();
                stopPrerenderingThread();
            }
            else
            {
                _tracker.trackStart(false);
                initLoop();
                _previousDrawTimeStamp = new Date().getTime();// Start the stopwatch for calculating lag
                _lifecycleDelegate.manuallyStart();
                startPrerenderingThread();
                startDrawingThread();
            }
            handled = true;
        }

        return handled;
    }

   @Override
   public OnGestureListener getOnGestureListener()
   {
      return _gestureListener;
   }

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

    private void unloadBitmapBuffers()
    {
        // kill drawingthread. Need to kill first, because it takes some cycles for this thread to quit
        stopDrawingThread();
        stopPrerenderingThread();
    }

    // //////////////////////////////////
    // ImageSequence Drawing Thread - DRAW to the screen
    // //////////////////////////////////

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (_drawOnAttach.compareAndSet(true, false)) startDrawingThread();
    }

    void startPrerenderingThread()
    {
        if (_prerenderingThread == null)
        {
            _prerenderingThread = new ImageSequencePrerenderingThread();
            _prerenderingThread.start();
        }
        else
        {
            synchronized (_prerenderingThread)
            {
                if (_prerenderingThread.isAlive())
                {
                    // A live thread that has not been asked to exit is reused. A thread that is
                    // exiting is waited on before it is replaced.
                    if (!_prerenderingThread.isDone.get()) return;
                    try
                    {
                        _prerenderingThread.wait();
                    }
                    catch (InterruptedException e)
                    {}
                }
            }
            //If the previous prerendering thread has not died when we start a new one, prediction of the number of alive bitmaps cannot be done
            _prerenderingThread = new ImageSequencePrerenderingThread();
            _prerenderingThread.start();
        }
    }

    void stopPrerenderingThread()
    {
        synchronized (_drawLock)
        {
            if (_prerenderingThread != null && _prerenderingThread.isAlive())
            {
                _prerenderingThread.requestExit();
            }
        }

        // killing the prerendering thread, will also clear the buffer, so reset all the relavent variables below
        // bitmap clearing will be done within the prerendering thread
        resetNumberOfAliveBitmaps();
        _currentBufferIndex = -1;
        _availableBufferIndex = 0;
    }

    void startDrawingThread()
    {
        if (_drawingThread == null)
        {
            _drawingThread = new ImageSequenceDrawingThread();
            _drawingThread.start();
        }
        else
        {
            synchronized (_drawingThread)
            {
                if (_drawingThread.isAlive())
                {
                    // The same rule as prerendering applies: reuse the running thread, or wait for
                    // an exiting one to finish.
                    if (!_drawingThread.isDone.get()) return;
                    try
                    {
                        _drawingThread.wait();
                    }
                    catch (InterruptedException e)
                    {}
                }
            }
            _drawingThread = new ImageSequenceDrawingThread();
            _drawingThread.start();
        }
    }

    void stopDrawingThread()
    {
        synchronized (_drawLock)
        {
            if (_drawingThread != null && _drawingThread.isAlive())
            {
                _drawingThread.requestExit();
            }
        }

        // Threads waiting on either lock are woken so that they see the exit flag without waiting
        // out their timeouts.
        synchronized (_setImageBitmapLock)
        {
            _setImageBitmapLock.notifyAll();
        }

        synchronized (_sleepLock)
        {
            _sleepLock.notifyAll();
        }

        // Wake the drawing thread from its waits so it can exit
        _hasUIDrawBitmap.set(true);
    }

    void startScrollingThread()
    {
        if (_scrollingThread == null)
        {
            _scrollingThread = new ImageSequenceScrollingThread();
            _scrollingThread.start();
        }
    }
    
    void stopScrollingThread()
    {
        if (_scrollingThread != null && _scrollingThread.isAlive())
        {
            _scrollingThread.requestExit();
            // The field is cleared right away, so the next onDown starts a fresh thread even if
            // the old one is still exiting.
            _scrollingThread = null;
        }
    } 

    // Posted to the UI thread to redraw the current bitmap
    private final Runnable invalidateViewRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_currBitmap != null)
            {
                // make sure that this bitmap is not recycled
                synchronized (_currBitmap)
                {
                    if (isUsableBitmap(_currBitmap.inBitmap))
                    {
                        invalidate();

                        // For calculating lag
                        _timeDiffFromLastFrame = _previousDrawTimeStamp;
                        _previousDrawTimeStamp = new Date().getTime();
                        _timeDiffFromLastFrame = _previousDrawTimeStamp - _timeDiffFromLastFrame;
                    }
                    // If for whatever reason this was a bad bitmap, we will attempt to do this again next time
                }
            }
        }
    };

   // Scrolls through images quick swipes
   class ImageSequenceScrollingThread extends Thread
   {
      private final AtomicBoolean isDone = new AtomicBoolean(false);
      private final AtomicBoolean isPendingDecode = new AtomicBoolean(false);
      private final AtomicBoolean isFling = new AtomicBoolean(false);
      private int newFrameRequested = -1;
      private BitmapFactory.Options decodingBitmap = new BitmapFactory.Options(); // Reusable bitmap config for decoding

      ImageSequenceScrollingThread()
      {
          decodingBitmap.inSampleSize = _inSampleSize;
          decodingBitmap.inMutable = true;
      }

      @Override
      public void run()
      {
          DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread started", _overlay.id);

          while (!isDone.get())
          {
              // Go to sleep until a new frame is requested
              while (!isPendingDecode.compareAndSet(true, false))
              {
                  synchronized (isPendingDecode)
                  {
                      try
                      {
                              isPendingDecode.wait();
                      }
                      catch (InterruptedException e)
                      {}
                  }

                  if (isDone.get()) break;
              }

              try
              {
                  if (isFling.get())
                  {
                      fling();
                  }
                  else
                  {
                      decodeAndDraw(newFrameRequested);
                  }
              }
              catch (InterruptedException e)
              {
                  break;
              }
          }

          // Get rid of the local bitmap
          if (decodingBitmap != null && isUsableBitmap(decodingBitmap.inBitmap))
          {
              decodingBitmap.inBitmap.recycle();
              decodingBitmap.inBitmap = null;
          }

          DpsLog.d(DpsLogCategory.OVERLAYS, "[S][%s] ImageSequence scrollingThread ended", _overlay.id);
      }

      public void requestExit()
      {
          isDone.set(true);

          synchronized (isPendingDecode)
          {
              isPendingDecode.notifyAll();
          }
      }

      public void requestFrame(int frameNumber)
      {
         // Only request a new frame if it is different
         if (frameNumber != newFrameRequested)
         {
             newFrameRequested = frameNumber;
             synchronized (isPendingDecode)
             {
                 isPendingDecode.set(true);
                 isPendingDecode.notifyAll();
             }
         }
      }

      public void requestFling()
      {
          synchronized (isPendingDecode)
          {
              isFling.set(true);
              isPendingDecode.set(true);
              isPendingDecode.notifyAll();
          }
      }

      private void fling() throws InterruptedException
      {
         int startFrameIndex = _currentDrawIndex;

         while (_scroller.computeScrollOffset())
         {
             // Advance from the starting frame by the scrolled distance
             int newFrameIndex = startFrameIndex + (int)(_framePerPixel * _scroller.getCurrX());

             if (_overlay.circularViewEnabled)
             {
                 // Java's % keeps the sign of the dividend, so a negative index is shifted back
                 // into range on the next line.
                 newFrameIndex = newFrameIndex % _sequencePaths.length;
                 // In case of negative frame indices, add length to wrap around
                 if (newFrameIndex < 0) newFrameIndex = newFrameIndex + _sequencePaths.length;
             }
             else
             {
                 // limiting fling index within range of frames
                 if (newFrameIndex < 0) newFrameIndex = 0;
                 else if (newFrameIndex > _sequencePaths.length - 1) newFrameIndex = _sequencePaths.length - 1;
             }

             decodeAndDraw(newFrameIndex);
         }

         isFling.set(false);           
      }

      private void decodeAndDraw(int frameNumber) throws InterruptedException
      {
          // A frame is decoded only when it differs from the frame already on screen. Negative
          // indices are ignored.
          if (frameNumber != _currentDrawIndex && frameNumber >= 0)
          {
              decodingBitmap = decodeFile(decodingBitmap, _sequencePaths[frameNumber]);

              if (decodingBitmap != null && isUsableBitmap(decodingBitmap.inBitmap))
              {
                  // Draw the bitmap that was just decoded. Allocate a local one if current doesn't exist, which should only happen once
                  if (_currBitmap == null)
                  {
                      _currBitmap = new BitmapFactory.Options();
                      synchronized (_currBitmap)
                      {
                          // If the thread is asked to exit while holding the lock, it leaves
                          // through the InterruptedException path, which run() treats as an exit.
                          if (isDone.get()) throw new InterruptedException();

                          _currBitmap.inSampleSize = _inSampleSize;
                          _currBitmap.inMutable = true;
                          _currBitmap.inBitmap = decodingBitmap.inBitmap.copy(Bitmap.Config.ARGB_8888, true);
                      }
                  }
                  else
                  {
                      // Otherwise swap (so we don't re-alloc another bitmap) the local bitmap with the current bitmap
                      synchronized (_currBitmap)
                      {
                          if (isDone.get()) throw new InterruptedException();

                          BitmapFactory.Options tempBitmap = _currBitmap;
                          _currBitmap = decodingBitmap;
                          decodingBitmap = tempBitmap;
                      }
                  }

                  post(invalidateViewRunnable);
                  _lifecycleDelegate.setReadyToDisplay(true);
                  _currentDrawIndex = frameNumber;
              }
          }
      }
  }

   // drawingThread takes prerendered bitmaps at the frame rate and asks the UI thread to draw them. It wakes the prerendering thread when a buffer slot has been used
    class ImageSequenceDrawingThread extends Thread
    {
        private final AtomicBoolean isDone = new AtomicBoolean(false);
        private final long firstLoopTimeStamp;
        private int loopCount;

        ImageSequenceDrawingThread()
        {
            firstLoopTimeStamp = new Date().getTime();

            loopCount = 0;
            _hasUIDrawBitmap.set(true);
        }

        @Override
        public void run()
        {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread started", _overlay.id);

            while (!isDone.get())
            {
                // This check is made before waiting, so a count of 0 ends the thread without
                // drawing any further frame.
                boolean doneLooping = _remainingLoopCount == 0;

                // Determine if we're all done with playing
                if (doneLooping)
                {
                    // Stop tracking; the prerendering thread is stopped once this loop exits
                    _tracker.trackStop();
                    isDone.set(true);
                    break;
                }

                // rest until a prerendered bitmap is available
                while (!isDone.get() && getNumberOfAliveBitmaps() == 0)
                {
                    try
                    {
                        synchronized (_drawLock)
                        {
                            if (!isDone.get() && getNumberOfAliveBitmaps() == 0)
                            {
                                // The prerendering thread is woken before this thread sleeps, so
                                // the two threads cannot wait on each other at the same time.
                                _drawLock.notifyAll();
                                _drawLock.wait();
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }

                if (isDone.get()) break;

                // Wakeups are scheduled from the thread's start time, not from the previous frame.
                // This keeps decode delays from adding up, and a late frame is drawn with no
                // sleep.
                long wakeupTimeStamp = firstLoopTimeStamp + ((long) _timeBetweenEachDraw * (++loopCount));
                long currentTime = new Date().getTime();
                long delayTime = wakeupTimeStamp - currentTime;

                // stop sleeping if we done yet
                synchronized (_sleepLock)
                {
                    try
                    {
                        if (delayTime > 0)
                        {
                            _sleepLock.wait(delayTime);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }

                if (isDone.get()) break;

                // Wait if UI thread has not finished drawing.  We will wait up to 3 seconds for the UI thread to grab the new bitmap
                // otherwise we are to replace it
                synchronized (_setImageBitmapLock)
                {
                    if (!_hasUIDrawBitmap.get())
                    {
                        try
                        {
                            _setImageBitmapLock.wait(3000);
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                    }
                }

                if (isDone.get()) break;

                synchronized (_bitmapBuffer)
                {
                    if (isDone.get()) break;

                    // Advance the current buffer index and swap it into _currBitmap
                    _currentBufferIndex = (_currentBufferIndex + 1) % _bufferSize;

                    if (_currBitmap != null)
                    {
                        synchronized (_currBitmap)
                        {
                            if (isDone.get()) break;

                            // The old current holder goes back into the buffer slot, so the
                            // prerendering thread decodes into its bitmap next.
                            BitmapFactory.Options tmp = _currBitmap;
                            _currBitmap = _bitmapBuffer[_currentBufferIndex];
                            _bitmapBuffer[_currentBufferIndex] = tmp;
                        }
                    }
                    else
                    {
                        // On the first frame there is no current holder yet, so the buffered
                        // bitmap is copied and the slot keeps its own bitmap.
                        _currBitmap = new BitmapFactory.Options();
                        synchronized (_currBitmap)
                        {
                            _currBitmap.inSampleSize = _inSampleSize;
                            _currBitmap.inMutable = true;
                            _currBitmap.inBitmap = _bitmapBuffer[_currentBufferIndex].inBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                    }

                    // Update the current index and decrease the count of alive bitmaps
                    updateIndicesAndLoopCount();

                    // Update drawn flag.
                    _hasUIDrawBitmap.set(false);
                }

                synchronized (_drawLock)
                {
                    _drawLock.notifyAll(); // wake the prerenderingThread up if it was waiting
                }

                // "Draw" the bitmap in the UI thread
                post(invalidateViewRunnable);
                _lifecycleDelegate.setReadyToDisplay(true);
            }

            // Clean up
            DpsLog.d(DpsLogCategory.OVERLAYS, "[D][%s] ImageSequence drawingThread thread ending.", _overlay.id);
            synchronized (_drawingThread)
            {
                _drawingThread.notifyAll();
                _drawingThread = null;
            }

            // When playback ends, prerendering is stopped and the buffer is released.
            stopPrerenderingThread();
        }

        private void updateIndicesAndLoopCount()
        {
            _currentDrawIndex = (_currentDrawIndex + 1) % _sequencePaths.length;

            // Update loop count
            if (_currentDrawIndex == _loopEndIndex) _remainingLoopCount--;
            decrementAliveBitmaps();
        }

        public void requestExit()
        {
            isDone.set(true);
            // notifyAll requires the lock's monitor, and this call runs without synchronizing on
            // _drawLock.
            _drawLock.notifyAll();
        }
    }

    // Decodes upcoming frames into the bitmap buffer while the drawing thread plays them
    class ImageSequencePrerenderingThread extends Thread
    {
        private final AtomicBoolean isDone = new AtomicBoolean(false);

        ImageSequencePrerenderingThread()
        {

            if (_bitmapBuffer == null)
            {
                _bitmapBuffer = new BitmapFactory.Options[_bufferSize];
            }
            // Prerendering resumes from the frame currently on screen. -1 means decoding starts at
            // frame 0.
            _currentRenderIndex = _currentDrawIndex;
        }

        @Override
        public void run()
        {
            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence _prerenderingThread started", _overlay.id);

            while (!isDone.get())
            {
                // If we have the next available index, then prerender
                if (getNumberOfAliveBitmaps() < Math.max(_bufferSize - 1, 1))
                {
                    synchronized (_bitmapBuffer)
                    {
                        if (isDone.get()) break;

                        // Increment index
                        _currentRenderIndex = (_currentRenderIndex + 1) % _sequencePaths.length;

                        // Prerender!
                        _bitmapBuffer[_availableBufferIndex] = decodeFile(_bitmapBuffer[_availableBufferIndex], _sequencePaths[_currentRenderIndex]);
                        if (isDone.get()) break;
                        
                        if (_bitmapBuffer[_availableBufferIndex] == null)
                        {
                            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence decodeFile(%s) failed", _overlay.id, _sequencePaths[_currentRenderIndex]);
                            // The render index is stepped back after a failed decode, so the same
                            // frame is retried on the next pass.
                            _currentRenderIndex = (_currentRenderIndex - 1 + _sequencePaths.length) % _sequencePaths.length; // Revert index
                            // Keep the available index same, so we can try for the next iteration to decode
                        }
                        else
                        {
                            incrementAliveBitmaps();
                            // Update available buffer index
                            _availableBufferIndex = (_availableBufferIndex + 1) % _bufferSize;
                        }
                    }
                    synchronized (_drawLock)
                    {
                        _drawLock.notifyAll(); // we have finished prerender, wake up suspended thread (if any)
                    }
                }
                else
                {
                    try
                    {
                        synchronized (_drawLock)
                        {
                            if (!isDone.get() && getNumberOfAliveBitmaps() >= Math.max(_bufferSize - 1, 1))
                            {
                                _drawLock.notifyAll(); // we are done prerendering for now, wake up suspended thread (if any)
                                _drawLock.wait(); // sit on the side line
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }
            }

            // Clear the bitmap buffers
            if (_bitmapBuffer != null)
            {
                synchronized (_bitmapBuffer)
                {
                    for (int i = 0; i < _bufferSize; i++)
                    {
                        if (_bitmapBuffer[i] != null)
                        {
                            if (isUsableBitmap(_bitmapBuffer[i].inBitmap))
                            {
                                _bitmapBuffer[i].inBitmap.recycle();
                            }
                            _bitmapBuffer[i] = null;
                        }
                    }
                }
            }

            // Threads blocked in startPrerenderingThread are woken here, and the field is cleared
            // so a new thread can be created.
            synchronized (_prerenderingThread)
            {
                _prerenderingThread.notifyAll();
                _prerenderingThread = null;
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "[P][%s] ImageSequence prerendering thread ending. [A:%s] [C:%s]", _overlay.id, _availableBufferIndex, _currentBufferIndex);
        }

        public void requestExit()
        {
            isDone.set(true);
            _drawLock.notifyAll();
        }
    }

    /*************************************************
     * <p>
     * Exposed Debugging APIs
     * <p>
     *************************************************/

    // The frame that is currently drawn
    public int getCurrentDrawnFrame()
    {
        return _currentDrawIndex;
    }

    // The total number of frames in the sequence
    public int getNumberOfFrames()
    {
        return _sequencePaths.length;
    }

    // The asset path of the given frame, or null if out of range
    public String getAssetPath(int frameNumber)
    {
        String assetPath = null;
        if (frameNumber >= 0 && frameNumber < _sequencePaths.length) assetPath = _sequencePaths[frameNumber];
        return assetPath;
    }

    /*************************************************
     * <p>
     * Utility functions
     * <p>
     *************************************************/
    private static int getMaxBitmapSize()
    {
        int maxBitmapSize = 0;
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int maxDimension = Math.max(dm.widthPixels, dm.heightPixels);

        // The display's larger side is rounded up to 1024, 2048 or 4096. Anything above 4096 is
        // logged and capped at 4096.
        if (maxDimension <= 1024)
        {
            maxBitmapSize = 1024;
        }
        else if (maxDimension > 1024 && maxDimension <= 2048)
        {
            maxBitmapSize = 2048;
        }
        else if (maxDimension > 2048 && maxDimension <= 4096)
        {
            maxBitmapSize = 4096;
        }
        else
        {
            DpsLog.e(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize NOT SUPPORTED(%d)", maxDimension);
            maxBitmapSize = 4096;
        }

        DpsLog.v(DpsLogCategory.OVERLAYS, "ImageSequence getMaxBitmapSize = %d", maxBitmapSize);
        return maxBitmapSize;
    }

    private int getMinimumInSampleSize(Dimension fullSize, int maxSize)
    {
        int inSampleSize = 1;
        if (fullSize.width > maxSize || fullSize.height > maxSize)
        {
            int sampleFactor = 0;
            if (fullSize.width > fullSize.height)
            {
                // The sample factor is the smallest power of two that brings the larger side
                // within maxSize. For example, width 5000 with maxSize 2048 gives ceil(2.44) = 3,
                // then ceil(log2 3) = 2, so the sample size is 4.
                sampleFactor = (int) Math.ceil(Math.log((int) Math.ceil(fullSize.width / (double) maxSize)) / Math.log(2));
            }
            else
            {
                sampleFactor = (int) Math.ceil(Math.log((int) Math.ceil(fullSize.height / (double) maxSize)) / Math.log(2));
            }
            inSampleSize = (int) Math.pow(2, sampleFactor);
        }

        return inSampleSize;
    }

    private boolean isUsableBitmap(Bitmap bitmap)
    {
        return bitmap != null && !bitmap.isRecycled();
    }
}
