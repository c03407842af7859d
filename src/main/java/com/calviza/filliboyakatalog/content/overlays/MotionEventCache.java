package com.calviza.filliboyakatalog.content.overlays;

import android.view.MotionEvent;

/**
 * Keeps the latest down and up touch events that a view received, so that they can be replayed
 * later (for example to the central gesture detector when page script did not consume them).
 */
public interface MotionEventCache
{
    /**
     * Returns the latest down event and forgets it, so each event is handed out once. The caller
     * owns the returned event and recycles it. Null when no down event is cached.
     */
    MotionEvent retrieveLatestDownEventForConsumption();

    /**
     * Returns the latest up event and forgets it, so each event is handed out once. The caller
     * owns the returned event and recycles it. Null when no up event is cached.
     */
    MotionEvent retrieveLatestUpEventForConsumption();
}
