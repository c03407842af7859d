/*
 * Download pathing states, including four error kinds, each printing a readable label through
 * toString.
 */
package com.calviza.filliboyakatalog.analytics;

public enum AnalyticsFolioDownloadPathingState {
	USER_STARTED ("user started"),
	PAUSED_BY_ERROR ("paused by error"),
	PAUSED_BY_USER ("user paused"),
	PAUSED_BY_DOWNLOAD ("paused by another download"),
	FAILED ("terminated"),
	CANCELLED ("cancelled"),
	COMPLETED ("completed"),

	NETWORK_ERROR ("Network Error"),
	DISK_ERROR ("Disk Space Error"),
	VIEWER_ERROR ("Viewer Error"),
	FULFILLMENT_ERROR ("Fulfillment Service Error");

	String _downloadStatus;

	AnalyticsFolioDownloadPathingState(String downloadStatus) {
		_downloadStatus = downloadStatus;
	}

	public String toString() {
		return _downloadStatus;
	}

	/**
	 * Matches the label, not the constant name, ignoring case, so "Completed" gives COMPLETED;
	 * null or any unmatched text throws IllegalArgumentException instead of returning null.
	 */
	public static AnalyticsFolioDownloadPathingState fromString(String downloadStatus) {
		if (downloadStatus != null) {
			for (AnalyticsFolioDownloadPathingState state : AnalyticsFolioDownloadPathingState.values()) {
				if (downloadStatus.equalsIgnoreCase(state.toString())) {
					return state;
				}
			}
		}
		throw new IllegalArgumentException("Unknown Pathing State");
	}
}
