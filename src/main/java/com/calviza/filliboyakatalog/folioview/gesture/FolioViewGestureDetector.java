/*
 * Sends one touch stream to both a scale detector and Android's GestureDetector, and both report
 * to the same listener. Every event reaches the scale detector first. The base detector sees the
 * event only when no two-finger scale is underway. Long-press is disabled, and ACTION_UP always
 * triggers the listener's onUp.
 */
package com.calviza.filliboyakatalog.folioview.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureDetector extends GestureDetector
{
    private FolioViewScaleGestureDetector _scaleGestureDetector;
    private FolioViewGestureListener _gestureListener;

    @Inject
    public FolioViewGestureDetector(Context context, FolioViewGestureListener listener)
    {
        super(context, listener);
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        setIsLongpressEnabled(false);
        _gestureListener = listener;
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;
        _scaleGestureDetector.onTouchEvent(event);
        // If a scale is still in progress but only one pointer remains, the event falls through to
        // the base detector.
        if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2)
        {
            result = true;
        }
        else
        {
            result = super.onTouchEvent(event);
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP)
        {
            // The |= keeps the result true if either the earlier path or onUp consumed the event.
            result |= _gestureListener.onUp(event);
        }

        return result;
    }
}
