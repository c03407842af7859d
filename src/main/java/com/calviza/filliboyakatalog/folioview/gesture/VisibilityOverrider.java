/*
 * Declares one boolean query, actingVisible, for implementers to answer.
 */
package com.calviza.filliboyakatalog.folioview.gesture;

public interface VisibilityOverrider {
	public boolean actingVisible();
}
