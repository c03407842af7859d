package com.calviza.filliboyakatalog.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.content.overlays.MotionEventCache;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * Replays cached down and up events to the central gesture detector when page script did not
 * consume the press.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {
	@Inject
	FolioViewGestureDetector _centralGestureDetector;

	public JavascriptEventToViewerGesture(MotionEventCache eventCache) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_eventCache = eventCache;
		_downEventSent = false;
		_jsConsumed = false;
	}

	@Override
	public void onJSEvent(String type, int left, int top, boolean consumed) {
		// A consumed mousedown suppresses forwarding until the next mouseup, even if that mouseup
		// itself is unconsumed.
		if ("mousedown".equals(type) && consumed) {
			_jsConsumed = true;
		}

		if ("mouseup".equals(type)) {
			DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling mouseup so resetting. consumed? %s", consumed);
			// Forwarding requires both the mouseup and the earlier mousedown to be unconsumed.
			if (!consumed && !_jsConsumed) {
				// If we have not sent the down event yet, we must do so to make sure receiving views are in the correct state.
				if (!_downEventSent) {
					sendTouchEvent(_eventCache.retrieveLatestDownEventForConsumption());
				}
				// Finally, send the mouse up from the WebViewer back to the central gesture detector.
				sendTouchEvent(_eventCache.retrieveLatestUpEventForConsumption());
			}

			// Both flags reset after every mouseup, consumed or not, so each press starts fresh.
			_downEventSent = false;
			_jsConsumed = false;
		}
	}

	private void sendTouchEvent(final MotionEvent event) {
		// A null event, meaning nothing was cached, is skipped.
		if (event != null) {
			// The web view cached it in its own coordinates; the central detector takes screen coordinates.
			event.setLocation(event.getRawX(), event.getRawY());
			// Events are posted to the main looper in call order, so the down is dispatched before
			// the up.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY());
					_centralGestureDetector.onTouchEvent(event);
					// The event was retrieved from the MotionEventCache for consumption; recycle it once dispatched.
					event.recycle();
				}
			});

		}
	}

	// Ensures that the start of the MotionEvent stream is sent.
	private boolean _downEventSent;
	private boolean _jsConsumed;

	// Source of the down and up events forwarded when JS did not consume them.
	private final MotionEventCache _eventCache;
}
