/*
 * Tracks which WindowLocation slots around an article are switched on, as one boolean per enum
 * ordinal, plus a center location that the slice methods measure from. A new set starts with every
 * slot off. The copy methods fill it from another WindowSize, either keeping all slots or keeping
 * one side and picking that side's center. consumeVerticalSlice narrows the set to the center's
 * column. The unconsume methods turn enabled slots into a range of article indexes written to
 * outBounds, and drop slots whose index falls outside the given limits. A center must be set
 * before any slice method is called.
 */
package com.calviza.filliboyakatalog.folioview.controller;

public class WindowSize {
	/**
	 * Indexed by WindowLocation ordinal; its length equals the number of enum values.
	 */
	private final boolean[] _locations;
	private WindowLocation _centerLocation;
	
	public WindowSize() {
		_locations = new boolean[WindowLocation.values().length];
		setLocationsToDisabled();
	}

	public void setCenterLocation(WindowLocation location) {
		_centerLocation = location;
	}
	
	public WindowLocation getCenterLocation() {
		return _centerLocation;
	}
	
	public void setLocationsToDisabled() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = false;
		}
	}

	public void setLocationsToInitialValues() {
		for (WindowLocation location : WindowLocation.values()) {
			// Restores each slot to the enum's enabled flag; every location in WindowLocation is
			// declared enabled.
			_locations[location.ordinal()] = location.isEnabled();
		}
	}

	
	public boolean containsEnabledWindowLocation() {
		boolean result = false;
		for (boolean eachLocation : _locations) {
			if (eachLocation == true) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public boolean containsEnabledRightSideWindowLocation() {
		return (_locations[WindowLocation.NEAR_RIGHT.ordinal()] == true || 
				_locations[WindowLocation.FAR_RIGHT.ordinal()] == true);
	}
	
	public boolean containsEnabledLeftSideWindowLocation() {
		return (_locations[WindowLocation.NEAR_LEFT.ordinal()] == true || 
				_locations[WindowLocation.FAR_LEFT.ordinal()] == true);
	}
	
	public void copyEnabledWindowLocations(WindowSize windowSize) {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = windowSize.get(location);
		}
	}
	
	public void copyEnabledRightWindowLocations(WindowSize windowSize) {
		_centerLocation = null ;
		for (WindowLocation location : WindowLocation.values()) {
			boolean useLocation = false ;
			switch (location) {
				case NEAR_RIGHT:
				case FAR_RIGHT:
					useLocation = windowSize.get(location);
					// The center becomes the first enabled right slot in enum order, so NEAR_RIGHT
					// wins over FAR_RIGHT; with neither on, the center stays null and a later
					// slice call would throw.
					if (useLocation == true && _centerLocation == null) {
						_centerLocation = location ;
					}
					_locations[location.ordinal()] = useLocation;
					break;
				case IN_VIEW:
				case NEAR_DOWN:	
				case NEAR_UP:		
				case FAR_DOWN:
				case FAR_UP:
				case NEAR_LEFT:
				case FAR_LEFT:
					_locations[location.ordinal()] = false ;
					break;
			}
		}
	}
	
	/**
	 * Mirror of copyEnabledRightWindowLocations for NEAR_LEFT and FAR_LEFT.
	 */
	public void copyEnabledLeftWindowLocations(WindowSize windowSize) {
		_centerLocation = null ;
		for (WindowLocation location : WindowLocation.values()) {
			boolean useLocation = false ;
			switch (location) {
				case NEAR_LEFT:
				case FAR_LEFT:
					useLocation = windowSize.get(location);
					if (useLocation == true && _centerLocation == null) {
						_centerLocation = location ;
					}
					_locations[location.ordinal()] = useLocation;
					break;
				case NEAR_DOWN:	
				case NEAR_UP:		
				case FAR_DOWN:
				case FAR_UP:
				case NEAR_RIGHT:		
				case FAR_RIGHT:
				case IN_VIEW:	
					_locations[location.ordinal()] = false ;
					break;
			}
		}
	}
	
	public void consumeVerticalSlice() {
		// A null center makes this switch throw NullPointerException; down and up centers reach
		// the default case and throw IllegalStateException.
		switch (_centerLocation) {
			case NEAR_RIGHT:		
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT:
				// A side center keeps only its own slot, with its value unchanged; every other
				// slot is cleared.
				int centerLocationOrdinal = _centerLocation.ordinal();
				for (int c = 0; c < _locations.length; ++c) {
					if (c != centerLocationOrdinal) {
						_locations[c] = false;
					}
				}
				break;
			case IN_VIEW:
				// An in-view center turns on the whole up/down column, including slots that were
				// off, and turns off every side slot.
				for (int c = 0; c < _locations.length; ++c) {
					WindowLocation location = WindowLocation.values()[c];
					switch (location) {
						case IN_VIEW:
						case NEAR_DOWN:	
						case NEAR_UP:		
						case FAR_DOWN:
						case FAR_UP:
							_locations[c] = true;
							break;
						case NEAR_RIGHT:		
						case FAR_RIGHT:
						case NEAR_LEFT:
						case FAR_LEFT:
							_locations[c] = false;
							break;
					}
				}
				break;
			default:
				throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}
	
	/**
	 * outBounds needs at least two entries; it receives the lowest and highest article index
	 * covered, or -1 and -1 when a side center's slot is off.
	 */
	public void unconsumeAroundVerticalSlice(int[] outBounds, int index, int leftmostIndex, int rightmostIndex) {
		switch (_centerLocation) {
			case NEAR_RIGHT:		
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT:
				int centerLocationOrdinal = _centerLocation.ordinal();
				for (int c = 0; c < _locations.length; ++c) {
					if (c == centerLocationOrdinal) {
						if (_locations[c]) {
							outBounds[0] = index;
							outBounds[1] = index;
						} else {
							outBounds[0] = -1;
							outBounds[1] = -1;
						}
					} else {
						_locations[c] = false;
					}
				}
				break;
			case IN_VIEW:
				// Example: index 5 with limits 0 to 6 and the column on gives IN_VIEW 5, NEAR_DOWN
				// 6, NEAR_UP 4 and FAR_UP 3, while FAR_DOWN maps to 7, is out of range and is
				// cleared, so outBounds ends as [3, 6].
				outBounds[0] = index;
				outBounds[1] = index;
				for (int c = 0; c < _locations.length; ++c) {
					// Slots that are already off are skipped, so only enabled slots are
					// range-checked and counted.
					if (! _locations[c]) {
						continue;
					}
					WindowLocation location = WindowLocation.values()[c];
					switch (location) {
						case IN_VIEW:
						case NEAR_DOWN:	
						case NEAR_UP:		
						case FAR_DOWN:
						case FAR_UP:
							int relativeIndex = index + location.getDistanceFromInView();
							_locations[c] &= (relativeIndex >= leftmostIndex && relativeIndex <= rightmostIndex);
							if (_locations[c]) {
								if (relativeIndex < outBounds[0]) {
									outBounds[0] = relativeIndex;
								} else if (relativeIndex > outBounds[1]) {
									outBounds[1] = relativeIndex;
								}
							}
							break;
						case NEAR_RIGHT:		
						case FAR_RIGHT:
						case NEAR_LEFT:
						case FAR_LEFT:
							_locations[c] = false;
							break;
					}
				}
				break;
			default:
				throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}
	
	/**
	 * Every horizontal center, IN_VIEW included, is handled the same way; down and up centers
	 * throw.
	 */
	public void unconsumeAroundHorizontalSlice(int[] outBounds, int index, int leftmostIndex, int rightmostIndex) {
		switch (_centerLocation) {
			case NEAR_RIGHT:		
			case FAR_RIGHT:
			case IN_VIEW:	
			case NEAR_LEFT:
			case FAR_LEFT:
				outBounds[0] = index ;
				outBounds[1] = index ;
				for (int c = 0; c < _locations.length; ++c) {
					if (! _locations[c]) {
						continue;
					}
					WindowLocation location = WindowLocation.values()[c];
					switch (location) {
						case NEAR_RIGHT:		
						case FAR_RIGHT:
						case IN_VIEW:	
						case NEAR_LEFT:
						case FAR_LEFT:
							// Offsets are measured from the center, so index is the center's own
							// article: with center NEAR_RIGHT (1) and index 10, IN_VIEW maps to 9,
							// NEAR_LEFT to 8 and FAR_RIGHT to 11.
							int relativeIndex = location.getDistanceFromInView() + index - _centerLocation.getDistanceFromInView() ;
							_locations[c] &= (relativeIndex >= leftmostIndex && relativeIndex <= rightmostIndex) ;
							if (_locations[c]) {
								if (relativeIndex < outBounds[0]) {
									outBounds[0] = relativeIndex ;
								} else if (relativeIndex > outBounds[1]) {
									outBounds[1] = relativeIndex ;
								}
							}
							break;
						case NEAR_DOWN:	
						case NEAR_UP:		
						case FAR_DOWN:
						case FAR_UP:
							// Up and down slots are cleared, so only the horizontal row is kept.
							_locations[c] = false ;
							break;
					}
				}
				break; 
			default:
				throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
		}
	}
	
	/**
	 * Turns off each slot that is on in windowSize and leaves every other slot as it is.
	 */
	public void disableFrom(WindowSize windowSize) {
		for (WindowLocation location : WindowLocation.values()) {
			if (windowSize.get(location)) {
				_locations[location.ordinal()] = false ;
			}
		}
	}
	
	public boolean get(WindowLocation location) {
		return _locations[location.ordinal()];
	}
	
	public void set(WindowLocation location, boolean value) {
		_locations[location.ordinal()] = value;
	}
}
