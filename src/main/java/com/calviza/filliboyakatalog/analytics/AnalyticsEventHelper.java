package com.calviza.filliboyakatalog.analytics;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;

public class AnalyticsEventHelper {

	/**
	 *  Truncation sizes (in UTF-8 bytes) for the fields of the event context.
	 */
	private final static int TRUNCATION_SIZE_FOR_EVENT_NAME = 10;
	private final static int TRUNCATION_SIZE_FOR_FOLIO_NUMBER = 27;
	private final static int TRUNCATION_SIZE_FOR_STACK_TITLE = 25;
	private final static int TRUNCATION_SIZE_FOR_SCREEN_ID = 3;
	private final static int TRUNCATION_SIZE_FOR_OVERLAY_ID = 25;

	/**
	 * Character encoding used during truncation
	 */
	private final static String CHARSET = "UTF-8";

	/**
	 * Builds the products string for purchase events; null for all other events.
	 *
	 * Format: {PurchaseType};{ProductId}[.{Marketplace}][;{Units};{Price}]
	 */
	public static String getProductsString(TrackEvent trackEvent) {
		String productsString = null;

		if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) ||
				trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
			productsString = String.format(Locale.US, "%s;%s", trackEvent.purchaseType, trackEvent.productId);

			if (trackEvent.marketplace != null && !Strings.isNullOrEmpty(trackEvent.marketplace.toString())) {
				// Skipped when the marketplace is null or its text is empty, such as NONE, so no
				// trailing dot is added.
				productsString = String.format(Locale.US, "%s.%s", productsString, trackEvent.marketplace.toString());
			}

			if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
				final String price = getPriceFromFormattedPrice(trackEvent.formattedPrice);
				// Units and price are added only on completion; a purchase start carries just the
				// type and product.
				productsString = String.format(Locale.US, "%s;%d;%s", productsString, trackEvent.units, price);
			}
		}

		return productsString;
	}

	/**
	 * @param formattedPrice The formatted price
	 * @return Locale of formatted price string. If the Locale of the formatted price could not be
	 *         detected a runtime configuration fallback is used.
	 */
	private static Locale getLocaleOfFormattedPrice(final String formattedPrice) {
		// Strip digits, separators and whitespace, leaving the currency symbol.
		final String cleanString = formattedPrice.replaceAll("[0-9.,\\s+]", "");
		// The first locale whose symbol matches wins, either localized or default. Symbols shared
		// by several locales, such as "$", resolve to whichever locale comes first.
		for (Locale locale : NumberFormat.getAvailableLocales()) {
			// A new currency instance is made twice per locale. An empty cleanString, from a price
			// with no symbol, usually matches nothing and reaches the fallback.
			if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale).equals(cleanString) ||
					NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol().equals(cleanString)) {
				return locale;
			}
		}

		// Fall back to the locale of the current configuration.
		Locale fallbackLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;

		DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The " +
				"following fallback locale will be used: %s.", formattedPrice, fallbackLocale.toString());

		return fallbackLocale;
	}

	/**
	 * @param formattedPrice The formatted price string
	 * @return ISO 4217 alphabetic code of the currency for the formatted price string
	 */
	public static String getCurrencyCodeFromFormattedPrice(final String formattedPrice) {
		return NumberFormat.getCurrencyInstance(getLocaleOfFormattedPrice(formattedPrice)).getCurrency().getCurrencyCode();
	}

	/**
	 * @param formattedPrice Formatted price string
	 * @return Price
	 */
	private static String getPriceFromFormattedPrice(final String formattedPrice) {
		final String trimmedPrice = formattedPrice.trim();
		// What is left after removing digits, separators and whitespace is taken as the currency
		// symbol.
		final String currency = trimmedPrice.replaceAll("[0-9.,\\s+]", "");

		// Get currency position, assuming the first index is valid, and cut it out
		int currencyPosition = trimmedPrice.indexOf(currency);
		final String price;
		// Symbol in front, as in "$ 1.99", means the price follows it. Otherwise the price is
		// everything before the symbol, as in "1,99 €".
		if (currencyPosition == 0) {
			price = trimmedPrice.substring(currency.length()).trim();
		} else {
			price = trimmedPrice.substring(0, currencyPosition).trim();
		}

		// We need to make sure the string is a valid number
		return price.replaceAll(",", ".");
	}

	/**
	 * Some folios have an enforced layout orientation. That layout orientation has to be reflected
	 * in analytics, keeping whether the current orientation is flipped.
	 *
	 * @param folioSupportedOrientations The supported orientations by a folio
	 * @param currentApplicationOrientation The current associated application orientation
	 * @return Layout orientation of a folio
	 */
	public static AnalyticsOrientation getOrientationForFolio(final SupportedOrientations folioSupportedOrientations,
		final AnalyticsOrientation currentApplicationOrientation) {

		final AnalyticsOrientation folioOrientation;
		// Only the axis is forced; the flipped state still comes from the current application
		// orientation.
		if (folioSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
			if (currentApplicationOrientation.isFlipped()) {
				folioOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
			} else {
				folioOrientation = AnalyticsOrientation.LANDSCAPE;
			}
		} else if (folioSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
			if (currentApplicationOrientation.isFlipped()) {
				folioOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
			} else {
				folioOrientation = AnalyticsOrientation.PORTRAIT;
			}
		} else {
			// Supports both orientation, therefore no manipulation is needed
			folioOrientation = currentApplicationOrientation;
		}

		return folioOrientation;
	}

	/**
	 * Copies the network status and orientation of a cached event into the event to be processed.
	 *
	 * @param trackEvent The analytics event, which has to be forwarded to the analytics vendors
	 * @param cachedTrackEvent The cached event whose network status and orientation are taken
	 */
	public static void updateNetworkAndOrientationForCachedEvent(
            final TrackEvent trackEvent, final TrackEvent cachedTrackEvent) {

		trackEvent.networkStatus = cachedTrackEvent.networkStatus;

		// Folio events take the cached orientation adjusted to the folio's supported orientations
		final TrackEventType firstEventType = trackEvent.eventTypes.get(0);
		if (TrackEventType.isFolioRelatedEvent(firstEventType)) {
			trackEvent.orientation = getOrientationForFolio(trackEvent.folioSupportedOrientations,
                    cachedTrackEvent.orientation);
		} else {
			trackEvent.orientation = cachedTrackEvent.orientation;
		}
	}

	/**
	 * A page name is used for Omniture calls, indicating the home manager, folioshelf, folioview etc.
	 *
	 * @param trackEvent The event; for folio events the folio name and the stack title or id are
	 *                   appended to its name
	 * @return Omniture page name
	 */
	public static String getOmniturePageName(final TrackEvent trackEvent) {
		String pageName = trackEvent.getName();

		// Stack title, or else stack id, is appended only when a folio name is present.
		if (!Strings.isNullOrEmpty(trackEvent.folioName)) {
			pageName += " | " + trackEvent.folioName;

			if (!Strings.isNullOrEmpty(trackEvent.stackTitle)) {
				pageName += " | " + trackEvent.stackTitle;
			} else if (!Strings.isNullOrEmpty(trackEvent.stackId)) {
				pageName += " | " + trackEvent.stackId;
			}
		}

		return pageName;
	}

	/**
	 * Prepares the event context, which is used for the Omniture call. This function truncates the
	 * various fields to their configured sizes.
	 *
	 * @return EventContext
	 */
	public static String getEventContext(TrackEvent trackEvent) {
		String eventContext = null;

		final TrackEventType firstEvent = trackEvent.eventTypes.get(0);
		final String eventName = firstEvent.getShortEventName();

		// Returns null when the first event type has no short name.
		if (eventName != null && eventName.length() > 0) {
			eventContext = AnalyticsEventHelper.trim(eventName, TRUNCATION_SIZE_FOR_EVENT_NAME);

			if (!Strings.isNullOrEmpty(trackEvent.folioName)) {
				eventContext += " | " + AnalyticsEventHelper
						.trim(trackEvent.folioName, TRUNCATION_SIZE_FOR_FOLIO_NUMBER);

				// Screen id and overlay are added only when a stack title or stack id was written
				// before them.
				boolean shouldAppendIdentifiers = true;

				if (!Strings.isNullOrEmpty(trackEvent.stackTitle)) {
					eventContext += " | " + AnalyticsEventHelper
							.trim(trackEvent.stackTitle, TRUNCATION_SIZE_FOR_STACK_TITLE);
				} else if (!Strings.isNullOrEmpty(trackEvent.stackId)) {
					eventContext += " | " + AnalyticsEventHelper
							.trim(trackEvent.stackId, TRUNCATION_SIZE_FOR_STACK_TITLE);
				} else {
					shouldAppendIdentifiers = false;
				}

				if (shouldAppendIdentifiers) {
					if (!Strings.isNullOrEmpty(trackEvent.screenId)) {
						eventContext += " | " + AnalyticsEventHelper
								.trim(trackEvent.screenId, TRUNCATION_SIZE_FOR_SCREEN_ID);
					}

					if (!Strings.isNullOrEmpty(trackEvent.overlayName)) {
						eventContext += " | " + AnalyticsEventHelper
								.trim(trackEvent.overlayName, TRUNCATION_SIZE_FOR_OVERLAY_ID);
					}
				}
			}
		}

		return eventContext;
	}

	/**
	 * Truncates a given string to size = maxBytes (in Bytes) when the string is encoded as UTF-8.
	 * Note that the size may not accurately represent the number of characters in the String because
	 * UTF-8 encoded Strings may be 1-4 bytes for each unicode code-point.
	 *
	 * @return Truncated string
	 */
	private static String trim(String oString, int maxBytes) {
		String rString = "";

		try {
			byte[] bytes = oString.getBytes(CHARSET);
			if (bytes.length > maxBytes) {

				// Trim the String so that it is up to maxBytes (UTF-8 encoded). Note that a Character
				// can be split up into 4 bytes, so this must be done carefully.
				int bytesCounter = 0;
				int charsCounter = 0;

				do {
					// Steps one UTF-8 character at a time from the width its lead byte gives. The
					// loop ends on the first character that would pass maxBytes. Example: "aé€"
					// with maxBytes 3 counts a (1 byte), then é's lead byte adds 2 (3 in total),
					// then €'s adds 3 (6 in total), so it stops there and returns "aé".
					if((bytes[bytesCounter] & 0x80)==0) {
						bytesCounter +=  1;
					}else if((bytes[bytesCounter] & 0xE0)==0xC0) {
						bytesCounter +=  2;
					}else if((bytes[bytesCounter] & 0xF0)==0xE0) {
						bytesCounter +=  3;
					}else {
						bytesCounter +=  4;
					}

					if (bytesCounter <= maxBytes) {
						charsCounter += Character.charCount(oString.codePointAt(charsCounter));
					}
					} while (bytesCounter <= maxBytes);
					// charsCounter counts UTF-16 units, two for a 4-byte character, as substring does.
					rString = oString.substring(0, charsCounter);
			} else { // string is smaller than maxBytes
				rString = oString;
			}
		} catch (UnsupportedEncodingException e) {
			// do nothing, string will be empty and therefore silently dropped
		}

		return rString;
	}

	/**
	 * Checks whether the eVar and prop slot of the given index keeps its value between events.
	 *
	 * @param evarIndex The slot's index
	 * @return true if the slot keeps its value
	 */
	public static boolean isPersistedData(final int evarIndex) {
		// Slots that keep their value. Every other index returns false.
		return evarIndex == OmnitureTracker.INDEX_APP_VERSION ||
				evarIndex == OmnitureTracker.INDEX_VIEWER_VERSION ||
				evarIndex == OmnitureTracker.INDEX_SEGMENT_ID ||
				evarIndex == OmnitureTracker.INDEX_PUBLICATION_ID ||
				evarIndex == OmnitureTracker.INDEX_VIEWER_TYPE ||
				evarIndex == OmnitureTracker.INDEX_VISITOR_ID ||
				evarIndex == OmnitureTracker.INDEX_DISTRIBUTION_CHANNEL;
	}

}
