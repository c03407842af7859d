package com.calviza.filliboyakatalog.folioview.gesture;

import android.view.GestureDetector;

/**
 * Implemented by views that want the taps (confirmed single taps and double taps) of the reader's
 * central gesture handling when a touch starts on them.
 */
public interface HasOnDoubleTapListener {
	/**
	 * @return the listener for this view's taps, or null if it takes no part
	 */
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
