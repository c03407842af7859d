package com.calviza.filliboyakatalog.folioview.gesture;

/**
 * Implemented by views that take part in the reader's central gesture handling: when a touch
 * starts on such a view, FolioViewGestureListener hands the gesture's events, scrolls included,
 * to the listener returned here.
 */
public interface HasOnGestureListener {
	/**
	 * @return the listener for this view's gestures, or null if it takes no part
	 */
	public OnGestureListener getOnGestureListener();
}
