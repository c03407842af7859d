/*
 * Receives page JavaScript events with type, position and consumed flag.
 */
package com.calviza.filliboyakatalog.webview;

public interface JavascriptEventHandler {
	public void onJSEvent(String type, int left, int top, boolean consumed);
}
