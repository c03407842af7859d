/*
 * Turns activity start and stop events into app-level APP_START, APP_INSTALL and APP_CLOSE events
 * for a handler. initWithHandler must run first; until then both monitor methods do nothing. A
 * list of started activity names counts open screens, and a pending flag, set at init and again
 * after each close, makes the next start send APP_START. A boolean in the AnalyticsPrefs
 * preferences limits APP_INSTALL to the first start after install.
 */
package com.calviza.filliboyakatalog.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Monitors application start and close.
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {

	public final static String APP_INSTALLED_PREFERENCES_KEY = "appInstalled";

	/**
	 * Null means not initialized; it also makes a second initWithHandler call keep the first
	 * handler and state.
	 */
	private Signal.Handler<TrackEvent> _handler = null;

	// Class names of the currently started activities; one entry per started instance.
	private List<String> _startedActivities;
	private boolean _startupEventPending;

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	public AnalyticsAppStartCloseMonitor() {
	}

	public void initWithHandler(Signal.Handler<TrackEvent> handler) {
		if (_handler == null) {
			_handler = handler;
			_startedActivities = new LinkedList<String>();
			_startupEventPending = true;
		}
	}

	public void monitorActivityStarted(TrackEvent trackEvent) {
		if (_handler != null) {
			_startedActivities.add(trackEvent.activityClassName);
			// Example: A starts (list [A]) and APP_START is sent; B starts ([A, B]) and nothing is
			// sent because the flag is now false.
			if (_startupEventPending == true) {
				TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_START);
				_handler.onDispatch(appStartEvent);
				
				if (isFreshInstall()) {
					TrackEvent appInstallEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_INSTALL);
					_handler.onDispatch(appInstallEvent);
					// Written only after the install event is dispatched, so later starts read
					// true and skip it.
					persistInstalledFlag();
				}
				_startupEventPending = false;
			}
		}

	}

	private boolean isFreshInstall() {
		final SharedPreferences prefs = _sharedPreferencesFactory
				.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(APP_INSTALLED_PREFERENCES_KEY, false) == false;
	}

	private void persistInstalledFlag() {
		final SharedPreferences prefs = _sharedPreferencesFactory
				.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(APP_INSTALLED_PREFERENCES_KEY, true);
		editor.apply();
	}

	public void monitorActivityStopped(TrackEvent trackEvent) {
		// Only consider closing the app when an activity has not been destroyed due to a
		// configuration change, and once all started activities have been stopped.
		if (_handler != null) {
			final boolean isRemoved = _startedActivities.remove(trackEvent.activityClassName);
			if (isRemoved) { // if we don't dispatch unmatching started/stopped events, we're safe
				// A stop flagged as a configuration change still removes its entry but never sends
				// APP_CLOSE, so the recreated activity's start adds it back without a new
				// APP_START.
				if (trackEvent.isChangingConfigurations == false) {
					if (_startedActivities.size() == 0) {
						TrackEvent appCloseEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent,
								TrackEventType.APP_CLOSE);
						_handler.onDispatch(appCloseEvent);
						// Continuing the example: A stops ([B]), no close; B stops ([]), APP_CLOSE
						// is sent and the next start sends APP_START again.
						_startupEventPending = true;
					}
				}
			}
		}
	}
}
