package com.calviza.filliboyakatalog.folioview.controller;

import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Identifies view objects by their cardinal position around the {@link
 * IContentLifecycle.LifecycleState#IN_VIEW in view} {@link ArticleViewController article view controller},
 * along with that {@link IContentLifecycle.LifecycleState article content view controller's} state: {@link
 * IContentLifecycle.LifecycleState#NEAR near} or {@link IContentLifecycle.LifecycleState#FAR far}
 */
public enum WindowLocation {
	
	/**
	 * Arguments: lifecycle state, signed offset from the in-view position along its axis,
	 * sub-priority, enabled flag. Right and down are positive, left and up negative.
	 */
	IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
	
	NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
	NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
	NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
	NEAR_UP(LifecycleState.NEAR, -1, 3, true),
	
	FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
	FAR_DOWN(LifecycleState.FAR, 2, 1, true),
	FAR_LEFT(LifecycleState.FAR, -2, 2, true),
	FAR_UP(LifecycleState.FAR, -2, 3, true);
	
	private final LifecycleState _initialState;
	/**
	 * Mutable on a shared enum constant: a state set here is seen by every user of the constant
	 * until reset restores the initial state.
	 */
	private LifecycleState _state;
	private final int _distanceFromCenter;
	private final int _subPriorityWithinWindow;
	private final boolean _enabled;
	
	private WindowLocation(LifecycleState state, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled) {
		_state = _initialState = state;
		_distanceFromCenter = distanceFromCenter;
		_subPriorityWithinWindow = subPriorityWithinWindow;
		_enabled = enabled;
	}
	
	public LifecycleState getLifecycleState() {
		return _state;
	}
	
	public void setLifecycleState(LifecycleState state) {
		_state = state;
	}
	
	/**
	 * @return offset of this location from the in-view position along its axis
	 */
	public int getDistanceFromInView() {
		// Signed: NEAR is one step away and FAR two, so NEAR_LEFT is -1 and FAR_RIGHT is 2.
		return _distanceFromCenter;
	}

	/**
	 * Orders locations at the same distance: right 0, down 1, left 2, up 3.
	 */
	public int getSubPriorityWithinWindow() {
		return _subPriorityWithinWindow;
	}
	
	public boolean isEnabled() {
		return _enabled;
	}
	
	public void reset() {
		_state = _initialState;
	}
}
