/*
 * Static view helpers: one moves a visibility change onto the UI thread, and one converts a
 * viewport rectangle from a parent's coordinates into a child's.
 */
package com.calviza.filliboyakatalog.utils;

import android.graphics.Rect;
import android.view.View;

/**
 * View helpers.
 */
public final class UiUtils {

    /**
     * There are only static methods, so no instances are made.
     */
    private UiUtils() {
    }

    /**
     * Sets the view's visibility on the UI thread, from any thread: the change is posted to the
     * view and applied on a later pass of the UI loop.
     */
    public static void postVisibility(final View view, final int visibility) {
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        });
    }

    /**
     * Turns a viewport given in the parent's coordinates into the child's own coordinates: the
     * part of the viewport that the child covers, with the child's top left corner as origin. For
     * example, a child at (100, 50, 300, 250) and a viewport (150, 0, 400, 100) give (50, 0, 200,
     * 50). A viewport that misses the child gives an empty rectangle.
     *
     * @param childRect The child's bounds in the parent's coordinates
     * @param parentViewport The viewport in the parent's coordinates
     * @param outChildViewport Receives the viewport in the child's coordinates
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childRect, Rect parentViewport,
            Rect outChildViewport) {
        // setIntersect stores the overlap, (150, 50, 300, 100) in the example. When the rectangles
        // do not overlap it returns false and leaves the output untouched, so the else branch must
        // clear any stale values.
        if (outChildViewport.setIntersect(childRect, parentViewport)) {
            // Shifting by the child's corner, (100, 50), gives the child's own coordinates.
            outChildViewport.offset(-childRect.left, -childRect.top);
        } else {
            outChildViewport.setEmpty();
        }
    }
}
