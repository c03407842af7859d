package com.calviza.filliboyakatalog.folioview.gesture;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The listener of the reader's central gesture detector. Its events come in screen coordinates.
 * Each down looks up the views under the finger in the current activity, from the topmost view
 * down to the window, and keeps the listeners of those that implement HasOnGestureListener or
 * HasOnDoubleTapListener, innermost first, for the rest of the gesture:
 * <ul>
 * <li>down, show press, long press and up go to every gesture listener;</li>
 * <li>a single tap up, a fling, a confirmed single tap and a double tap go to one listener after
 * the other until one consumes them;</li>
 * <li>a scroll is shared out: each gesture listener in turn is asked what it can take of the
 * amount that is left (canScroll), may cut that amount down (allowScroll), scrolls it (doScroll),
 * and the rest goes on to the next one;</li>
 * <li>a pinch goes to the first gesture listener that is also a ScaleGestureDetector listener and
 * accepts its start; the other listeners are told that their gesture is cancelled.</li>
 * </ul>
 * Scroll amounts follow GestureDetector: positive when the finger moves left or up.
 */
public class FolioViewGestureListener implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    private final List<OnGestureListener> _gestureListeners = new ArrayList<OnGestureListener>();
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners =
            new ArrayList<GestureDetector.OnDoubleTapListener>();
    private ScaleGestureDetector.OnScaleGestureListener _scaleListener = null;
    /** Set once a pinch started; the scrolls of the finger left over after it are ignored. */
    private boolean _scaled = false;
    /** The fractions of a pixel that scrolls left over, so that slow moves are not lost. */
    private float _remainderX = 0f;
    private float _remainderY = 0f;
    private final int[] _location = new int[2];

    @Inject
    public FolioViewGestureListener() {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        collectListeners(Math.round(e.getX()), Math.round(e.getY()));
        _scaleListener = null;
        _scaled = false;
        _remainderX = 0f;
        _remainderY = 0f;
        for (OnGestureListener listener : _gestureListeners) {
            listener.onDown(e);
        }
        // The rest of the gesture is always wanted, even if no view is under the finger.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            if (listener.onSingleTapUp(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (_scaled) {
            return true;
        }
        _remainderX += distanceX;
        _remainderY += distanceY;
        int x = (int) _remainderX;
        int y = (int) _remainderY;
        _remainderX -= x;
        _remainderY -= y;

        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(x, y);
        for (OnGestureListener listener : _gestureListeners) {
            if (remaining.x == 0 && remaining.y == 0) {
                break;
            }
            OnGestureListener.ScrollDescriptor descriptor =
                    listener.canScroll(new OnGestureListener.Vector2D(remaining));
            if (descriptor == null) {
                continue;
            }
            OnGestureListener.Vector2D allowed =
                    listener.allowScroll(new OnGestureListener.Vector2D(descriptor.consumed));
            if (allowed == null) {
                continue;
            }
            listener.doScroll(new OnGestureListener.Vector2D(remaining), allowed, descriptor);
            remaining.x -= allowed.x;
            remaining.y -= allowed.y;
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_scaled) {
            return false;
        }
        for (OnGestureListener listener : _gestureListeners) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by FolioViewGestureDetector on every finger lift; every gesture listener gets it.
     */
    public boolean onUp(MotionEvent e) {
        boolean consumed = false;
        for (OnGestureListener listener : _gestureListeners) {
            consumed |= listener.onUp(e);
        }
        return consumed;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        _scaleListener = null;
        for (OnGestureListener listener : _gestureListeners) {
            if (listener instanceof ScaleGestureDetector.OnScaleGestureListener
                    && ((ScaleGestureDetector.OnScaleGestureListener) listener).onScaleBegin(detector)) {
                _scaleListener = (ScaleGestureDetector.OnScaleGestureListener) listener;
                break;
            }
        }
        if (_scaleListener != null) {
            _scaled = true;
            for (OnGestureListener listener : _gestureListeners) {
                if (listener != _scaleListener) {
                    listener.onCancel();
                }
            }
        }
        return _scaleListener != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleListener != null && _scaleListener.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleListener != null) {
            _scaleListener.onScaleEnd(detector);
            _scaleListener = null;
        }
    }

    /**
     * Finds the topmost view under the screen point, as touch dispatch would, and keeps the
     * listeners on the way from it back to the window, innermost first. A view that is not
     * visible counts when it says it acts visible.
     */
    private void collectListeners(int x, int y) {
        _gestureListeners.clear();
        _doubleTapListeners.clear();

        Activity activity = MainApplication.getCurrentActivity();
        if (activity == null || activity.getWindow() == null) {
            DpsLog.w(DpsLogCategory.GESTURE, "No current activity to route the gesture to.");
            return;
        }

        List<View> path = new ArrayList<View>();
        View current = activity.getWindow().getDecorView();
        while (current != null) {
            path.add(current);
            View next = null;
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    if (isActingVisible(child) && contains(child, x, y)) {
                        next = child;
                        break;
                    }
                }
            }
            current = next;
        }

        for (int i = path.size() - 1; i >= 0; i--) {
            View view = path.get(i);
            if (view instanceof HasOnGestureListener) {
                OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
                if (listener != null) {
                    _gestureListeners.add(listener);
                }
            }
            if (view instanceof HasOnDoubleTapListener) {
                GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
                if (listener != null) {
                    _doubleTapListeners.add(listener);
                }
            }
        }
    }

    private static boolean isActingVisible(View view) {
        return view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
    }

    private boolean contains(View view, int x, int y) {
        view.getLocationOnScreen(_location);
        return x >= _location[0] && x < _location[0] + view.getWidth()
                && y >= _location[1] && y < _location[1] + view.getHeight();
    }
}
