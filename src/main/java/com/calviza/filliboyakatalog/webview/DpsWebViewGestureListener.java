package com.calviza.filliboyakatalog.webview;

import android.view.MotionEvent;
import android.view.View;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.analytics.UrlDestination;
import com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.WebviewOverlay;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener.SimpleOnGestureListener;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener.Vector2D;
import com.calviza.filliboyakatalog.utils.UriUtils;

import javax.inject.Inject;

/**
 * Decides whether a gesture goes to the web view or to the central gesture handling. A scroll is
 * claimed only when the web view still has room to move in the gesture's main direction.
 */
public class DpsWebViewGestureListener extends SimpleOnGestureListener {
	/**
	 * The actual web views are created elsewhere. The job here will be to determine whether to forward motion events to the web views.
	 */
	private final DpsAbstractWebView _dpsWebView;

	@Inject
	TrackerService _trackerService;

	DpsWebViewGestureListener(DpsAbstractWebView webOverlayView) {
		_dpsWebView = webOverlayView;
		// _trackerService stays null until this inject call has run, so it must stay in the
		// constructor, before any gesture callback can arrive.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// this is making the assumption that whenever isUserInteractionEnabled is possible, then _this_ overlay is visible.
		if (_dpsWebView instanceof WebOverlayView) {
			((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
		}
		// A hidden overlay always claims the down so that the following single tap reaches it and
		// can activate it. A visible one claims the down only when user interaction is enabled.
		return _dpsWebView.getVisibility() != View.VISIBLE ? true : _dpsWebView.isUserInteractionEnabled();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		boolean consumed = false;

		// A hidden overlay consumes the tap whether or not loadContent succeeds.
		if (_dpsWebView.getVisibility() != View.VISIBLE) {
			// If the overlay isn't currently active, then prompt it to be active by safely consuming this event.
			if (_dpsWebView.loadContent()) {
				if (_dpsWebView instanceof WebOverlayView) {
					WebviewOverlay webviewOverlay = ((WebOverlayView)_dpsWebView).getFolioOverlay();

					// Track URL clicks for HTTP URI's. The destination is set to 'in web view'.
					if (UriUtils.isHttpUri(webviewOverlay.uri)) {
						// Tracked only when loadContent returned true, the view is a
						// WebOverlayView and the overlay URI is HTTP.
						_trackerService.trackURLClicks(webviewOverlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, webviewOverlay.id,
								OverlayType.WEBVIEW);
					}
				}
			}
			consumed = true;
		} else if (_dpsWebView.isUserInteractionEnabled()) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "received single tap.");

			// It is possible for our onDown event to have already been consumed, yet for a single tap to be confirmed.
			if (_dpsWebView.getLatestDownEvent() != null) {
				_dpsWebView.consumeSingleTap();
				consumed = true;
			}
		}
		return consumed;
	}

	@Override
	public ScrollDescriptor canScroll(Vector2D deltaXY) {
		ScrollDescriptor descriptor = null;

		// A null descriptor means the web view takes no part in this scroll. A down event must
		// still be pending, because doScroll builds its MOVE from it.
		if (_dpsWebView.isUserInteractionEnabled() && _dpsWebView.getLatestDownEvent() != null) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView canScroll [%d, %d]", deltaXY.x, deltaXY.y);

			// A CENTRAL target is not re-evaluated here, so once it is set the web view sits out
			// the rest of the scroll.
			if (_dpsWebView.getGestureTarget() != GestureTarget.CENTRAL) {
				// Unknown / WebView gesture target status - use intendedShift to determine if any direction can be scrolled.
				Vector2D intendedShift = intendedShift(deltaXY.x, deltaXY.y);
				if (intendedShift.x == 0 && intendedShift.y == 0) {
					// if the web view cannot scroll in the intended direction, the gesture is routed to central.
					_dpsWebView.setGestureTarget(GestureTarget.CENTRAL);
				} else {
					// As long as the intended shift is nonzero, we need to consume the mouse event.
					_dpsWebView.setGestureTarget(GestureTarget.WEBVIEW);

					descriptor = new ScrollDescriptor();
					// consumed represents how much deltaXY was consumed, but we can't count on the WebViewer reporting how much it scrolled.
					// To get around this, we'll say we consume the full amount, but we'll ask it to scroll by a more limited delta.
					descriptor.consumed.x = deltaXY.x;
					descriptor.consumed.y = deltaXY.y;
					// Example: deltaXY (30, 5) with 12 px of room to the right gives consumed (30,
					// 5) and delta (12, 0).
					descriptor.delta.x = intendedShift.x;
					descriptor.delta.y = intendedShift.y;
				}

				DpsLog.d(DpsLogCategory.WEBVIEW, "in canScroll, gesture target assigned was: %s", _dpsWebView.getGestureTarget());
			} else {
				DpsLog.d(DpsLogCategory.WEBVIEW, "returning no scroll, as we know gesture target is CENTRAL");
			}
		}
		return descriptor;
	}

	@Override
	public Vector2D allowScroll(Vector2D deltaXY) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", deltaXY.x, deltaXY.y);
		// The full delta is allowed; this method only logs, to help understand the flow of calls.
		return deltaXY;
	}

	@Override
	public Vector2D doScroll(Vector2D deltaXY, Vector2D allowedXY, ScrollDescriptor consumedDelta) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView doScroll delta [%d, %d], scroll [%d, %d] descriptor [[%d, %d], [%d, %d]]",
				deltaXY.x, deltaXY.y, allowedXY.x, allowedXY.y, consumedDelta.consumed.x, consumedDelta.consumed.y, consumedDelta.delta.x,
				consumedDelta.delta.y);
		if (_dpsWebView.getGestureTarget() == GestureTarget.WEBVIEW) {
			/*
			We have been granted the opportunity to scroll the appropriate x and y.
			However, we have to send a MotionEvent to the WebViewer to ask it to do the actual scroll.
			*/
			MotionEvent syntheticEvent = MotionEvent.obtain(_dpsWebView.getLatestDownEvent());

			// Location is altered to be strictly based on the allowed movement size.
			syntheticEvent.setLocation(_dpsWebView.getLatestDownEvent().getX() - allowedXY.x, _dpsWebView.getLatestDownEvent().getY() - allowedXY.y);

			// The synthetic event is sent as a MOVE.
			syntheticEvent.setAction(MotionEvent.ACTION_MOVE);

			// The pending down is consumed before the synthetic MOVE is dispatched. The MOVE sits
			// at the down position minus allowedXY: a down at (100, 200) with allowed (0, -40)
			// gives a MOVE at (100, 240).
			_dpsWebView.consumeDownEvent();
			_dpsWebView.consumeTouchEvent(syntheticEvent);
		} else {
			DpsLog.e(DpsLogCategory.WEBVIEW,
					"Not sure how we got to doScroll with a target of [%s], as canScroll should only return a value if target is WEBVIEW.",
					_dpsWebView.getGestureTarget());
		}
		// allowedXY is returned whatever the target, even when no MOVE was dispatched.
		return allowedXY;
	}

	/**
	 * Determine the Vector2D that should be returned for canScroll command. The shift is restricted to one axis, chosen by the slope
	 * of the move, and limited by the scroll room available in that direction.
	 * Returns Vector2D(0,0) if no movement can occur.
	 *
	 * @param xMove requested move on the x axis
	 * @param yMove requested move on the y axis
	 * @return vector2d representing the shift on exactly one axis, or (0,0).
	 */
	private Vector2D intendedShift(int xMove, int yMove) {
		Vector2D intendedShift = new Vector2D(0, 0);
		float slope;

		if (xMove != 0) {
			// The float cast avoids integer division. For yMove 5 and xMove 10 the slope is 0.5,
			// where integer division would give 0. xMove 10 and yMove -30 give slope 3, which
			// selects the y axis.
			slope = Math.abs((float) yMove / xMove);
		} else if (yMove != 0) {
			// A purely vertical move always selects the y axis.
			slope = Float.MAX_VALUE;
		} else {
			// If the slope can't be determined, default to 1, which selects the x axis.
			slope = 1;
		}

		// A slope of exactly 1, e.g. (20, 20), takes the x branch.
		if (slope > 1) {
			// y is the greater component: the y component is preserved, and x returns 0.

			/*
			 *  .................
			 * |        ^        |
			 * |        |        |
			 * |<- x -> o        |
			 * |        |        |
			 * |        v        |
			 * |                 |
			 *  '''''''''''''''''
			 */
			int availYUp = -_dpsWebView.getVerticalScrollOffset();
			// availYUp is zero at the top and negative below it. For availYDown: range 1000,
			// extent 400 and offset 500 leave 100 px to scroll down.
			int availYDown = _dpsWebView.getVerticalScrollRange() - (_dpsWebView.getVerticalScrollExtent() + _dpsWebView.getVerticalScrollOffset());
			int availXLeft = -_dpsWebView.getHorizontalScrollOffset();
			int availXRight = _dpsWebView.getHorizontalScrollRange() - (_dpsWebView.getHorizontalScrollOffset() + _dpsWebView.getHorizontalScrollExtent());

			DpsLog.d(DpsLogCategory.WEBVIEW, "MOVE DETAILS dX=%d, dY=%d slope=%f, availYUp=%d, availYDown=%d, availXLeft=%d, availXRight=%d",
					xMove, yMove, slope, availYUp, availYDown, availXLeft, availXRight);

			if (yMove < 0) {
				// swipe down, move up. negative value is correct.
				if (availYUp < 0) {
					// Both values are negative, so max keeps the smaller magnitude. yMove -50 with
					// availYUp -20 gives -20.
					intendedShift.y = Math.max(yMove, availYUp);
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Intending %d based on allowed of %d and available of %d.", intendedShift.y, yMove, availYUp);
				}
			} else if (yMove > 0) {
				// swipe up, move down. positive value is correct.
				if (availYDown > 0) {
					// yMove 50 with availYDown 30 gives 30. With no room left the shift stays 0
					// and canScroll routes the gesture to CENTRAL.
					intendedShift.y = Math.min(yMove, availYDown);
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Intending %d based on allowed of %d and available of %d.", intendedShift.y, yMove, availYDown);
				}
			} else {
				DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
			}
		} else /* <= 1 */
		{
			// if slope == 1, it doesn't matter which one is used. we'll use x.

			/*  .................
			 * |                 |
			 * |      |          |
			 * |      v          |
			 * |<- x -o-> x      |
			 * |      ^          |
			 * |      |          |
			 *  '''''''''''''''''
			 */
			int availYUp = -_dpsWebView.getVerticalScrollOffset();
			int availYDown = _dpsWebView.getVerticalScrollRange() - (_dpsWebView.getVerticalScrollExtent() + _dpsWebView.getVerticalScrollOffset());
			int availXLeft = -_dpsWebView.getHorizontalScrollOffset();
			int availXRight = _dpsWebView.getHorizontalScrollRange() - (_dpsWebView.getHorizontalScrollOffset() + _dpsWebView.getHorizontalScrollExtent());

			DpsLog.d(DpsLogCategory.WEBVIEW, "MOVE DETAILS dX=%d, dY=%d slope=%f, availYUp=%d, availYDown=%d, availXLeft=%d, availXRight=%d",
					xMove, yMove, slope, availYUp, availYDown, availXLeft, availXRight);

			if (xMove < 0) {
				// swipe right, move left. negative value is correct.
				if (availXLeft < 0) {
					// xMove -40 with availXLeft -15 gives -15.
					intendedShift.x = Math.max(xMove, availXLeft);
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Intending %d based on allowed of %d and available of %d.", intendedShift.x, xMove, availXLeft);
				}
			} else if (xMove > 0) {
				// swipe left, move right. positive value is correct.
				if (availXRight > 0) {
					// xMove 40 with availXRight 25 gives 25.
					intendedShift.x = Math.min(xMove, availXRight);
					DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Intending %d based on allowed of %d and available of %d.", intendedShift.x, xMove, availXRight);
				}
			} else {
				// A (0, 0) move reaches this branch through the default slope of 1 and yields (0,
				// 0).
				DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
			}
		}
		return intendedShift;
	}
}
