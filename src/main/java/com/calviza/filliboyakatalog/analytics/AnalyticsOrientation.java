/*
 * Orientation labels for analytics; OTHER has no label, so its toString returns null.
 */
package com.calviza.filliboyakatalog.analytics;

public enum AnalyticsOrientation {
	PORTRAIT ("Portrait"),
	PORTRAIT_FLIPPED ("PortraitFlipped"),
	LANDSCAPE ("Landscape"),
	LANDSCAPE_FLIPPED ("LandscapeFlipped"),
	OTHER (null);

	String _orientation;

	AnalyticsOrientation(String orientation) {
		_orientation = orientation;
	}

	@Override
	public String toString() {
		return _orientation;
	}

	/**
	 * True only for the two flipped constants.
	 */
	public boolean isFlipped() {
		return this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED;
	}
}
