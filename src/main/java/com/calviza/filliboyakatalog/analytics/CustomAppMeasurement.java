/*
 * Each method passes its arguments unchanged to one ADMS_Measurement, fetched once in the
 * constructor through sharedInstance; nothing is kept or checked here. Callers first configure the
 * measurement (report suites, server, char set, currency, offline mode). They then set the
 * variables of a hit and call track or trackLink to send it. startActivity and stopActivity pass
 * the activity lifecycle on to the same instance.
 */
package com.calviza.filliboyakatalog.analytics;

import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

/**
 * The tracker's view of the analytics SDK's measurement object: the variables of the next hit
 * (visitor, events, products, page name, numbered eVars and props), the page-view and link hits,
 * and the activity lifecycle. Everything goes to the application's shared measurement instance,
 * so the media measurement sends the same variables with its hits.
 * <p>
 * Used only on the tracker service's thread.
 */
public class CustomAppMeasurement {

	/**
	 * The SDK's shared instance, so two CustomAppMeasurement objects work on the same measurement
	 * and the same variables.
	 */
	private final ADMS_Measurement _measurement;

	public CustomAppMeasurement(Activity activity) {
		// The activity serves only as the argument to sharedInstance; this class doesn't store it.
		_measurement = ADMS_Measurement.sharedInstance(activity);
	}

	/**
	 * @param reportSuiteIds Comma-separated report suites that every hit is sent to
	 * @param trackerServer The host of the tracking server
	 */
	public void configureMeasurement(String reportSuiteIds, String trackerServer) {
		_measurement.configureMeasurement(reportSuiteIds, trackerServer);
	}

	public void setCharSet(String charSet) {
		_measurement.setCharSet(charSet);
	}

	public void setCurrencyCode(String currencyCode) {
		_measurement.setCurrencyCode(currencyCode);
	}

	/**
	 * When enabled, hits made while offline are kept and sent later.
	 */
	public void setOfflineTrackingEnabled(boolean enabled) {
		_measurement.setOfflineTrackingEnabled(enabled);
	}

	public void setVisitorId(String visitorId) {
		// Passed to the SDK's setVisitorID as given, with no check for null or empty.
		_measurement.setVisitorID(visitorId);
	}

	/**
	 * @param events Comma-separated analytics events of the next hit; null clears them
	 */
	public void setEvents(String events) {
		_measurement.setEvents(events);
	}

	/**
	 * @param products The products string of the next hit; null clears it
	 */
	public void setProducts(String products) {
		_measurement.setProducts(products);
	}

	/**
	 * @param appState The page name of the next hit
	 */
	public void setAppState(String appState) {
		_measurement.setAppState(appState);
	}

	/**
	 * @param id The eVar number, 1 to OmnitureTracker.MAX_EVAR_NUMBER
	 * @param value The value; null clears it
	 */
	public void setEvar(int id, String value) {
		_measurement.setEvar(id, value);
	}

	/**
	 * @param id The prop number, 1 to OmnitureTracker.MAX_EVAR_NUMBER
	 * @param value The value; null clears it
	 */
	public void setProp(int id, String value) {
		_measurement.setProp(id, value);
	}

	/**
	 * Sends a page-view hit with the current variables.
	 */
	public void track() {
		_measurement.track();
	}

	/**
	 * Sends a link hit with the current variables; a link hit is not counted as a page view.
	 */
	public void trackLink(String linkUrl, String linkType, String linkName,
			Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
		// Every argument, the two tables included, goes to the SDK as given.
		_measurement.trackLink(linkUrl, linkType, linkName, contextData, variables);
	}

	public void startActivity(Activity activity) {
		// Pairs with stopActivity; the activity here is the one starting, which need not be the
		// one given to the constructor.
		_measurement.startActivity(activity);
	}

	public void stopActivity() {
		_measurement.stopActivity();
	}
}
