/*
 * Holds one ScreenAwareOverlayMonitor, made by initWithHandler, and forwards each overlay event to
 * it, keyed by the event's overlay name or triggering overlay id. Callers record starts as they
 * happen and then report stops, content views, the reader finishing and the app closing. For the
 * last three, the monitor turns each stored start into a stop event that reaches the handler given
 * at init. Every method but initWithHandler dereferences the inner monitor, so init must come
 * first.
 */
package com.calviza.filliboyakatalog.analytics;

import com.google.common.base.Objects;
import com.calviza.filliboyakatalog.analytics.overlays.monitors.VideoOverlayMonitor;
import com.calviza.filliboyakatalog.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the started overlays of the open folio, so that each one is reported stopped exactly once:
 * when its own stop arrives, when the reader moves to another screen, when the folio closes for
 * good, or when the app closes. The stops are sent back to the handler as FOLIO_OVERLAY_STOP
 * events built from the stored starts; while such a stop is being handled, shouldSendOverlayStop
 * says yes for it.
 * <p>
 * Video overlays are kept in the same monitor, so the video handlers find the start of their
 * overlay there.
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {

	/**
	 * Null until initWithHandler; the overlay and video methods all share this one instance and
	 * its store of started overlays.
	 */
	private ScreenAwareOverlayMonitor _overlayMonitor = null;

	@Inject
	public AnalyticsOverlayTrackingMonitor() {
	}

	/**
	 * Only the first call takes effect; later handlers are ignored, so the started overlays are
	 * not dropped by a second init.
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> handler) {
		if (_overlayMonitor == null) {
			_overlayMonitor = new ScreenAwareOverlayMonitor(handler);
		}
	}

	public VideoOverlayMonitor getVideoOverlayMonitor() {
		// Null before initWithHandler, like every other call here.
		return _overlayMonitor;
	}

	public boolean isOverlayMonitored(TrackEvent event) {
		// Looked up by the event's own overlay name.
		return _overlayMonitor.isOverlayMonitored(event.overlayName);
	}

	/**
	 * @return The engagement type of the started overlay that triggered this event, or null if that
	 *         overlay is not monitored
	 */
	public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
		// Uses triggeringOverlayId, the overlay that caused this event, not this event's
		// overlayName.
		return _overlayMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
	}

	public void monitorOverlayStarted(TrackEvent event) {
		_overlayMonitor.monitorOverlayStarted(event);
	}

	public boolean shouldSendOverlayStop(TrackEvent event) {
		return _overlayMonitor.shouldSendOverlayStop(event.overlayName);
	}

	public void monitorOverlayStopped(TrackEvent event) {
		_overlayMonitor.monitorOverlayStopped(event);
	}

	/**
	 * A content view of another stack or screen stops every overlay started elsewhere; overlays
	 * started on the viewed screen keep running.
	 */
	public void monitorContentView(TrackEvent event) {
		_overlayMonitor.dispatchOverlayStoppedEventsOutside(event);
	}

	/**
	 * The reader is finishing for good, so every started overlay stops.
	 */
	public void monitorFolioActivityIsFinishing(TrackEvent event) {
		_overlayMonitor.dispatchOverlayStoppedEvents(event);
	}

	/**
	 * The app is closing, so every started overlay stops.
	 */
	public void monitorAppClose(TrackEvent event) {
		_overlayMonitor.dispatchOverlayStoppedEvents(event);
	}

	/**
	 * Adds the stop of the overlays that are not on a given stack and screen.
	 */
	private static class ScreenAwareOverlayMonitor extends VideoOverlayMonitor {

		ScreenAwareOverlayMonitor(Signal.Handler<TrackEvent> handler) {
			super(handler);
		}

		/**
		 * Example: with starts stored on stack A screen 1 and on stack B screen 2, a content view
		 * of A/1 sends a stop only for the B/2 overlay.
		 */
		void dispatchOverlayStoppedEventsOutside(TrackEvent currentEvent) {
			// Copied first, because each stop removes its overlay from the map.
			TrackEvent[] startEvents = _overlayStartEvents.values().toArray(new TrackEvent[0]);
			for (TrackEvent startEvent : startEvents) {
				// Objects.equal counts two nulls as equal, so a start and a view that both lack a
				// stack id count as the same stack.
				if (!Objects.equal(startEvent.stackId, currentEvent.stackId)
						|| !Objects.equal(startEvent.screenId, currentEvent.screenId)) {
					// The stop is matched by overlay name, and its network status and orientation
					// come from the current event.
					TrackEvent stopEvent = TrackEvent.duplicateEventWithBasicProperties(currentEvent, TrackEventType.FOLIO_OVERLAY_STOP);
					stopEvent.overlayName = startEvent.overlayName;
					// Goes through the same stop path as a stop reported from outside, so the
					// stored start is matched and handled once.
					monitorOverlayStopped(stopEvent);
				}
			}
		}
	}
}
