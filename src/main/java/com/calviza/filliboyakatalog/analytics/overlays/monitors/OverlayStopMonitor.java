package com.calviza.filliboyakatalog.analytics.overlays.monitors;

import com.calviza.filliboyakatalog.analytics.AnalyticsEventHelper;
import com.calviza.filliboyakatalog.analytics.EngagementType;
import com.calviza.filliboyakatalog.analytics.TrackEvent;
import com.calviza.filliboyakatalog.analytics.TrackEventType;
import com.calviza.filliboyakatalog.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for monitoring overlay stops. Every overlay start is kept within until there is a matching stop;
 * a later start of an already monitored overlay is ignored. Stored starts are then dispatched as stop events.
 */
public class OverlayStopMonitor {

    /**
     * Keyed by overlay name; holds at most one start event per overlay.
     */
    protected Map<String, TrackEvent> _overlayStartEvents;
    private Signal.Handler<TrackEvent> _handler;
    /**
     * Non-null only while the handler is running for that overlay's stop event.
     */
    private String _currentOverlayBeingStopped;

    public OverlayStopMonitor(Signal.Handler<TrackEvent> overlayStartHandler) {
        _overlayStartEvents = new HashMap<String, TrackEvent>();
        _handler = overlayStartHandler;
    }

    public boolean isOverlayMonitored(String overlayName) {
        return _overlayStartEvents.containsKey(overlayName);
    }

    /**
     * Returns true while the stop event of the given overlay is being dispatched by this monitor.
     *
     * @param overlayId The overlay id of the stop we want to flush
     */
    public boolean shouldSendOverlayStop(String overlayId) {
        // Lets the handler's listeners tell this monitor's stop apart from other stops of the same
        // overlay.
        return _currentOverlayBeingStopped != null
                && _currentOverlayBeingStopped.equals(overlayId);
    }

    /**
     * Dispatches stop events for all monitored overlays
     */
    public void dispatchOverlayStoppedEvents(TrackEvent currentEvent) {
        // we must not remove overlays as we iterate, or we'll get a concurrency exception
        String[] overlayKeys = _overlayStartEvents.keySet().toArray(new String[0]);
        for (String overlayKey : overlayKeys) {
            dispatchOverlayStoppedEvent(overlayKey, currentEvent);
        }
    }

    /**
     * Stores the start event for a future stop match, unless one is already stored for this overlay
     */
    public void monitorOverlayStarted(TrackEvent event) {

        // The first start is kept, so later starts do not change the stored engagement type or
        // data.
        if (!isOverlayMonitored(event.overlayName)) {
            _overlayStartEvents.put(event.overlayName, event);
        }
    }

    /**
     * Turns the stored start event of this overlay into a stop event and sends it to the handler
     */
    public void monitorOverlayStopped(TrackEvent event) {
        // A stop with no stored start is dropped.
        if (isOverlayMonitored(event.overlayName)) {
            dispatchOverlayStoppedEvent(event.overlayName, event);
        }
    }


    private void dispatchOverlayStoppedEvent(String overlayKey, TrackEvent currentEvent) {
        TrackEvent event = _overlayStartEvents.get(overlayKey);
        if (event != null) {
            // we need to change the event type to overlay_stopped
            event.eventTypes.clear();
            event.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

            // this might have changed since start, so update with current one
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, currentEvent);

            // we won't need this overlay again as it is closing
            _overlayStartEvents.remove(overlayKey);

            _currentOverlayBeingStopped = overlayKey;
            // If the handler throws, _currentOverlayBeingStopped stays set.
            _handler.onDispatch(event);
            _currentOverlayBeingStopped = null;
        }
    }

    /**
     * Retrieves the engagement type of an overlay that has sent an event (if it was in the list of overlays to monitor).
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(String id) {
        // Returns null for an overlay that is not monitored.
        EngagementType engagementType = null;
        TrackEvent event = _overlayStartEvents.get(id);
        if (event != null) {
            engagementType = event.engagementType;
        }
        return engagementType;
    }
}
