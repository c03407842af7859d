/*
 * Where a gesture is routed: web view, central, or unknown.
 */
package com.calviza.filliboyakatalog.webview;

public enum GestureTarget {
	WEBVIEW,
	CENTRAL,
	UNKNOWN
}
