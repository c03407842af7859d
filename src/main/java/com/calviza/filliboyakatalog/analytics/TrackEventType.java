/*
 * The constructor fixes four values for each constant, and they are only read through the getters.
 * INIT and the activity lifecycle types have neither a short name nor an analytics event. The
 * download and video pause and resume types have a short name but no event.
 * TrackEvent.getEventsString leaves out every type without an event. Only the view, overlay, folio
 * URL, video and custom types are marked folio related.
 */
package com.calviza.filliboyakatalog.analytics;

/**
 * The kinds of analytics events. Each type has a name (the event type and page name reported to
 * analytics), a short name for the event context (null where there is none), the analytics event
 * it counts as (null where it counts as none), and whether it happens inside a folio, so that it
 * carries the current folio, stack and screen.
 */
public enum TrackEventType {
	/**
	 * INIT and the activity lifecycle types aren't counted and have no context name.
	 */
	INIT ("Init", null, null, false),
	ACTIVITY_START ("Activity Start", null, null, false),
	ACTIVITY_PAUSE ("Activity Pause", null, null, false),
	ACTIVITY_RESUME ("Activity Resume", null, null, false),
	ACTIVITY_STOP ("Activity Stop", null, null, false),
	ACTIVITY_DESTROYED ("Activity Destroyed", null, null, false),

	APP_START ("App Start", "AppStart", "event1", false),
	APP_INSTALL ("App Install", "AppInstall", "event2", false),
	APP_CLOSE ("App Close", "AppClose", "event3", false),
	APP_URL_CLICK ("App URL Click", "AppURL", "event4", false),

	FOLIO_PURCHASE_START ("Purchase Start", "PurStart", "event10", false),
	FOLIO_PURCHASE_COMPLETE ("Purchase Complete", "PurDone", "event11", false),

	FOLIO_DOWNLOAD_START ("Download Start", "DlStart", "event12", false),
	FOLIO_DOWNLOAD_FAIL ("Download Fail", "DlFail", "event13", false),
	/**
	 * Resume and pause are named in the event context but not counted as analytics events.
	 */
	FOLIO_DOWNLOAD_RESUME ("Download Resume", "DlResume", null, false),
	FOLIO_DOWNLOAD_PAUSE ("Download Pause", "DlPause", null, false),
	FOLIO_DOWNLOAD_COMPLETE ("Download Complete", "DlDone", "event14", false),
	FOLIO_DOWNLOAD_CANCEL ("Download Cancel", "DlCancel", "event15", false),
	FOLIO_DOWNLOAD_RECOVERABLE_ERROR ("Download Error", "DlError", "event16", false),
	FOLIO_DOWNLOAD_HELPER ("Download Path", "DlPath", "event17", false),

	FOLIO_CONTENT_VIEW ("Content View", "View", "event20", true),
	FOLIO_AD_VIEW ("Ad View", "AdView", "event21", true),
	FOLIO_EDIT_VIEW ("Editorial View", "EditView", "event22", true),
	FOLIO_OVERLAY_START ("Overlay Start", "OvStart", "event23", true),
	FOLIO_OVERLAY_STOP ("Overlay Stop", "OvStop", "event24", true),
	FOLIO_URL_CLICK ("URL Click", "URL", "event25", true),

	FOLIO_VIDEO_START ("Video Start", "VidStart", "event30", true),
	FOLIO_VIDEO_STOP ("Video Stop", "VidStop", "event31", true),
	FOLIO_VIDEO_PAUSE ("Video Pause", "VidPause", null, true),
	FOLIO_VIDEO_RESUME ("Video Resume", "VidResume", null, true),
	FOLIO_VIDEO_SEGMENT ("Video Segment", "VidSeg", "event32", true),

	/**
	 * CUSTOM counts as folio related, like the view, overlay and video types.
	 */
	CUSTOM ("Custom", "Custom", "event40", true);

	private final String _name;
	private final String _shortEventName;
	private final String _analyticsEvent;
	private final boolean _isFolioRelated;

	TrackEventType(String name, String shortEventName, String analyticsEvent, boolean isFolioRelated) {
		_name = name;
		_shortEventName = shortEventName;
		_analyticsEvent = analyticsEvent;
		_isFolioRelated = isFolioRelated;
	}

	public String getName() {
		return _name;
	}

	/**
	 * @return The short name used in the event context, or null
	 */
	public String getShortEventName() {
		return _shortEventName;
	}

	/**
	 * @return The analytics event this type counts as, such as "event20", or null
	 */
	public String getAnalyticsEvent() {
		return _analyticsEvent;
	}

	/**
	 * @return True for the events that happen inside an open folio
	 */
	public static boolean isFolioRelatedEvent(TrackEventType eventType) {
		// A null type gives false instead of throwing, so a caller can pass an event type that was
		// never set.
		return eventType != null && eventType._isFolioRelated;
	}
}
