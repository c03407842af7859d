/*
 * Holds one event's data as public mutable fields, grouped by what they describe. A new event
 * starts with one type and with units at 1, and every other field at null, 0 or false until a
 * caller sets it. getEventsString joins the analytics events of all the event's types and skips
 * types that count as none. The two duplicate methods build derived events: the basic one copies
 * only the application and device group, and the full one copies every field but the type list.
 * Both copy references, so the source and the copy share the same activity and enum values.
 */
package com.calviza.filliboyakatalog.analytics;

import android.app.Activity;

import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;

import java.util.ArrayList;
import java.util.List;

/**
 * One analytics event: its types and every property the trackers report. TrackerService fills the
 * fields and hands the event to the trackers on its own thread; the fields are plain public
 * members, as the trackers change them in place.
 */
public class TrackEvent {

	/**
	 * Whether the device was online when the event was built. toString is the value reported to
	 * analytics.
	 */
	public enum NetworkStatus {
		/**
		 * Each constant holds the fixed label that its toString returns.
		 */
		ONLINE ("Online"),
		OFFLINE ("Offline");

		String _networkStatus;

		NetworkStatus(String networkStatus) {
			_networkStatus = networkStatus;
		}

		@Override
		public String toString() {
			return _networkStatus;
		}
	}

	/**
	 * The types of this event; the first one names it. Never empty once built.
	 */
	public final List<TrackEventType> eventTypes = new ArrayList<TrackEventType>();

	// Activity events
	public Activity activity;
	public String activityClassName;
	public boolean isChangingConfigurations;

	// Application and device properties, the same for every event
	public String publicationId;
	public String segmentId;
	public String visitorId;
	public String viewerVersion;
	public String applicationVersion;
	public String osVersion;
	public AnalyticsMarketPlace marketplace;
	public AnalyticsMarketPlace distributionChannel;
	public ViewerType viewerType;
	public String currencyCode;
	public String charSet;
	public String reportSuiteId;
	public String trackerServer;
	public NetworkStatus networkStatus;
	public AnalyticsOrientation orientation;

	// Folio properties
	public String folioFulfillmentId;
	public String folioName;
	public String stackId;
	public String screenId;
	public PurchaseType purchaseType;
	public String contentTitle;
	public String adTitle;
	public String stackTitle;
	public String contentType;
	public LayoutType folioLayoutType;
	public SupportedOrientations folioSupportedOrientations;

	// Purchase properties
	public String productId;
	public String formattedPrice;
	/**
	 * Defaults to 1, so an event that never sets it carries one unit.
	 */
	public int units = 1;

	// Download properties
	public AnalyticsFolioDownloadErrorType errorType;
	public AnalyticsFolioDownloadPathingState downloadState;
	public String downloadSource;

	// Overlay and video properties
	public String overlayName;
	public OverlayType overlayType;
	public EngagementType engagementType;
	public String triggeringOverlayId;
	public OverlayType triggeringOverlayType;
	public String videoName;
	public int videoLength;
	public int videoOffset;

	// URL clicks
	public String url;
	public UrlDestination urlDestination;

	// Properties that are reported when set
	public String sharingMode;
	public String startupSource;
	public String pushNotificationId;
	public String pushNotificationType;
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;

	public TrackEvent(TrackEventType eventType) {
		// The constructor's type is the first entry and so names the event; more types can be
		// appended to eventTypes afterwards.
		eventTypes.add(eventType);
	}

	/**
	 * @return The name of the first event type
	 */
	public String getName() {
		// Relies on the list not being empty; the constructor adds its first entry.
		return eventTypes.get(0).getName();
	}

	/**
	 * @return The analytics events of all types, comma separated, such as "event20,event21", or
	 *         null if no type counts as one
	 */
	public String getEventsString() {
		StringBuilder events = new StringBuilder();
		// Example: types FOLIO_CONTENT_VIEW, FOLIO_DOWNLOAD_PAUSE and FOLIO_AD_VIEW give
		// "event20", skip the pause's null, then append ",event21", so the result is
		// "event20,event21".
		for (TrackEventType eventType : eventTypes) {
			String analyticsEvent = eventType.getAnalyticsEvent();
			if (analyticsEvent != null) {
				// The comma goes before every entry but the first, so skipped types leave no empty
				// slots.
				if (events.length() > 0)
					events.append(",");
				events.append(analyticsEvent);
			}
		}
		// For example, an event whose only type is ACTIVITY_START returns null rather than an
		// empty string.
		return events.length() > 0 ? events.toString() : null;
	}

	/**
	 * Builds a new event of the given type that carries the application and device properties of
	 * the given event, and none of its activity, folio, purchase, download or overlay properties.
	 */
	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent event, TrackEventType eventType) {
		// The new event holds only the given type; the source's types are dropped.
		TrackEvent result = new TrackEvent(eventType);

		result.publicationId = event.publicationId;
		result.segmentId = event.segmentId;
		result.visitorId = event.visitorId;
		result.viewerVersion = event.viewerVersion;
		result.applicationVersion = event.applicationVersion;
		result.osVersion = event.osVersion;
		result.marketplace = event.marketplace;
		result.distributionChannel = event.distributionChannel;
		result.viewerType = event.viewerType;
		result.currencyCode = event.currencyCode;
		result.charSet = event.charSet;
		result.reportSuiteId = event.reportSuiteId;
		result.trackerServer = event.trackerServer;
		// Network status and orientation are copied rather than read again, so a derived event
		// reports the state at the moment the source was built.
		result.networkStatus = event.networkStatus;
		result.orientation = event.orientation;

		return result;
	}

	/**
	 * Builds a new event of the given type that carries every property of the given event. The
	 * given event's own types are not copied.
	 */
	public static TrackEvent duplicateEventWithAllProperties(TrackEvent event, TrackEventType eventType) {
		TrackEvent result = duplicateEventWithBasicProperties(event, eventType);

		// References are copied, so both events point to the same Activity.
		result.activity = event.activity;
		result.activityClassName = event.activityClassName;
		result.isChangingConfigurations = event.isChangingConfigurations;

		result.folioFulfillmentId = event.folioFulfillmentId;
		result.folioName = event.folioName;
		result.stackId = event.stackId;
		result.screenId = event.screenId;
		result.purchaseType = event.purchaseType;
		result.contentTitle = event.contentTitle;
		result.adTitle = event.adTitle;
		result.stackTitle = event.stackTitle;
		result.contentType = event.contentType;
		result.folioLayoutType = event.folioLayoutType;
		result.folioSupportedOrientations = event.folioSupportedOrientations;

		result.productId = event.productId;
		result.formattedPrice = event.formattedPrice;
		result.units = event.units;

		result.errorType = event.errorType;
		result.downloadState = event.downloadState;
		result.downloadSource = event.downloadSource;

		// Overlay and video fields come across too, so a copy made for a stop still names the
		// source's overlay.
		result.overlayName = event.overlayName;
		result.overlayType = event.overlayType;
		result.engagementType = event.engagementType;
		result.triggeringOverlayId = event.triggeringOverlayId;
		result.triggeringOverlayType = event.triggeringOverlayType;
		result.videoName = event.videoName;
		result.videoLength = event.videoLength;
		result.videoOffset = event.videoOffset;

		result.url = event.url;
		result.urlDestination = event.urlDestination;

		result.sharingMode = event.sharingMode;
		result.startupSource = event.startupSource;
		result.pushNotificationId = event.pushNotificationId;
		result.pushNotificationType = event.pushNotificationType;
		result.custom1 = event.custom1;
		result.custom2 = event.custom2;
		result.custom3 = event.custom3;
		result.custom4 = event.custom4;
		result.custom5 = event.custom5;

		return result;
	}
}
