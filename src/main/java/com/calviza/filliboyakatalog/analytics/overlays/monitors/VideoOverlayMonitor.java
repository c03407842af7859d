package com.calviza.filliboyakatalog.analytics.overlays.monitors;

import com.calviza.filliboyakatalog.analytics.AnalyticsEventHelper;
import com.calviza.filliboyakatalog.analytics.TrackEvent;
import com.calviza.filliboyakatalog.analytics.TrackEventType;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.signal.Signal;

/**
 * Extended class to allow tracking of video events
 */
public class VideoOverlayMonitor extends OverlayStopMonitor {


    public VideoOverlayMonitor(Signal.Handler<TrackEvent> overlayStartHandler) {
        super(overlayStartHandler);
    }

    /**
     * For video events, copies the engagement type collected from the stored start event.
     *
     * @param event the event
     */
    public TrackEvent updateEventFromStart(TrackEvent event) {
        // Non-video events and videos with no stored start are returned unchanged.
        if (event.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(event.overlayName)) {
            event.engagementType = _overlayStartEvents.get(event.overlayName).engagementType;
        }
        return event;
    }

    /**
     * This will take the start event associated with the milestone/end event, and apply the correct
     * event type as well as update network and orientation
     *
     * @param overlayName name of the overlay
     * @param eventType   corresponding milestone event type
     * @return the milestone event initialized from the start
     */
    public TrackEvent getMilestoneVideoEvent(String overlayName, TrackEventType eventType) {
        TrackEvent event;
        //sanity check: making sure a start event was tracked
        if (!_overlayStartEvents.containsKey(overlayName)) {
            // Returns null here, so callers must check the result.
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayName);
            event = null;
        } else {
            // Reuses the stored start object, so its event types are overwritten and later stops
            // carry this type until changed.
            event = _overlayStartEvents.get(overlayName);
            event.eventTypes.clear();
            event.eventTypes.add(eventType);
            // The event is passed as its own current event, so network and orientation come from
            // the cached start.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, event);
        }
        return event;
    }
}
