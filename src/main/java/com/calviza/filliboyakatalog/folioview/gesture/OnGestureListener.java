package com.calviza.filliboyakatalog.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {
	/**
	 * Scroll view helper class
	 */
	public static class Vector2D extends Point {
		/**
		 * Vector2D is a mutable Point; the copy constructor gives a caller its own instance so
		 * changes to x and y don't alias the source.
		 */
		public Vector2D(final int x, final int y) {
			super(x, y);
		}
		
		public Vector2D(final Vector2D pt) {
			super(pt.x, pt.y);
		}
	}
	public static class ScrollDescriptor {
		public ScrollDescriptor() {
			// Both vectors start at zero rather than null, so readers of a fresh descriptor can
			// use x and y directly.
			consumed = new Vector2D(0, 0);
			delta = new Vector2D(0, 0);
		}
		
		/**
		 * the specific pixels consumed for this scroll amount
		 */
		public Vector2D consumed;
		
		/**
		 * remaining pixels to scroll
		 */
		public Vector2D delta;
	}
	
	/**
	 * Touch event handlers
	 */
	public boolean onDown(MotionEvent e);
	public void onShowPress(MotionEvent e);
	public boolean onSingleTapUp(MotionEvent e);
	public void onLongPress(MotionEvent e);
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	public boolean onUp(MotionEvent e);
	
	/**
	 * @param amt
	 * @return !null if you can handle the scroll
	 */
	public ScrollDescriptor canScroll(Vector2D amt);
	/**
	 * First chance to tell me my amt is too much
	 * @param amt
	 */
	public Vector2D allowScroll(Vector2D amt);
	/**
	 * This is the callback to actually handle scrolling
	 * @param amt - your delta 
	 * @param allowed - the amount that allowScroll accepted
	 * @param desc - the returns of the previous canScroll call
	 */
	public Vector2D doScroll(Vector2D amt, Vector2D allowed, ScrollDescriptor desc);
	public void onCancel();
	
	/**
	 * No-op adapter: each boolean callback returns false (event not consumed), canScroll and
	 * doScroll return null, and allowScroll passes the amount through unchanged, so subclasses
	 * override only what they need.
	 */
	public static class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener {
		@Override
		public boolean onUp(final MotionEvent e) {
			return false;
		}

		@Override
		public ScrollDescriptor canScroll(final Vector2D amt) {
			// Null tells the caller this listener cannot handle the scroll.
			return null;
		}

		@Override
		public Vector2D allowScroll(final Vector2D amt) {
			// Returning the same instance accepts the full requested amount.
			return amt;
		}

		@Override
		public Vector2D doScroll(final Vector2D amt, final Vector2D allowed, final ScrollDescriptor desc) {
			return null;
		}

		@Override
		public void onCancel() {
		}

		@Override
		public boolean onDown(final MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(final MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float velocityX, final float velocityY) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(final MotionEvent e) {
			return false;
		}
		
	}
}
