package com.calviza.filliboyakatalog.analytics.overlays;

/**
 * Interface for overlays that send analytics events.
 */
public interface ITrackableOverlay {
    /**
     * Returns the tracker that reports this overlay's view, start and stop events.
     */
    public OverlayTracker getTracker();
}
