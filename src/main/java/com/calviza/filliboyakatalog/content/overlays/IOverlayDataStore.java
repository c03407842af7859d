package com.calviza.filliboyakatalog.content.overlays;

import com.calviza.filliboyakatalog.foliomodel.Overlay;

/**
 * Used to store/retrieve overlay-specific data, e.g. if the user toggles the full screen button,
 * we might want a new instance of FBWebView to know that the user had intended to toggle the full screen
 * button and then open the fullscreen web view when the new instance is created.
 */
public interface IOverlayDataStore {
    /**
     * Pairs with retrieveDataForOverlay, which returns what was stored for the same overlay.
     */
    public void storeDataForOverlay(Overlay overlay, Object data);
    // returns null if nothing had been stored
    public Object retrieveDataForOverlay(Overlay overlay);
}
