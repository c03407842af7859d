/*
 * Maps an installer package name or a Marketplace value to the store label reported to analytics,
 * with toString returning that label.
 */
package com.calviza.filliboyakatalog.analytics;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.library.model.Marketplace;

public enum AnalyticsMarketPlace {
	AMAZON_STORE ("amazonStore"),
	ANDROID_STORE ("androidStore"),
	SAMSUNG_STORE ("samsungStore"),
	OTHER_STORE ("otherStore"),
	NONE ("");

	private final static String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
	private final static String AMAZON_APPSTORE_PACKAGE_NAME = "com.amazon.venezia";

	String _marketPlace;

	AnalyticsMarketPlace(String marketPlace) {
		_marketPlace = marketPlace;
	}

	public String toString() {
		return _marketPlace;
	}

	public static AnalyticsMarketPlace getDistributionChannel(final String installerPackageName) {

		final AnalyticsMarketPlace distributionChannel;

		// A null or empty installer name gives NONE, whose label is empty.
		if (Strings.isNullOrEmpty(installerPackageName)) {
			distributionChannel = NONE;
		} else if (installerPackageName.startsWith(GOOGLE_PLAY_PACKAGE_NAME)) {
			distributionChannel = ANDROID_STORE;
		} else if (installerPackageName.startsWith(AMAZON_APPSTORE_PACKAGE_NAME)) {
			distributionChannel = AMAZON_STORE;
		} else {
			distributionChannel = OTHER_STORE;
		}

		return distributionChannel;
	}

	public static AnalyticsMarketPlace getAnalyticsMarketplace(final Marketplace marketplace) {

		final AnalyticsMarketPlace marketPlace;

		// Only GOOGLE and AMAZON are mapped; every other Marketplace, and null, gives NONE.
		if (marketplace == Marketplace.GOOGLE) {
			marketPlace = ANDROID_STORE;
		} else if (marketplace == Marketplace.AMAZON) {
			marketPlace = AMAZON_STORE;
		} else {
			marketPlace = NONE;
		}

		return marketPlace;
	}

}
