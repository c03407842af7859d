/*
 * Two destinations, each holding the fixed label that toString returns, such as "Web Viewer" for
 * IN_WEB_VIEWER.
 */
package com.calviza.filliboyakatalog.analytics;

/**
 * Where a clicked URL is opened. toString is the value reported to analytics.
 */
public enum UrlDestination {
	IN_DEVICE_BROWSER ("Device Browser"),
	IN_WEB_VIEWER ("Web Viewer");

	String _urlDestination;

	UrlDestination(String urlDestination) {
		_urlDestination = urlDestination;
	}

	@Override
	public String toString() {
		return _urlDestination;
	}
}
