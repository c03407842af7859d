/*
 * Download error kinds whose toString returns the readable label given to each constant rather
 * than its name.
 */
package com.calviza.filliboyakatalog.analytics;

public enum AnalyticsFolioDownloadErrorType {
	NETWORK_ERROR ("Network Error"),
	DISK_ERROR ("Disk Space Error"),
	VIEWER_ERROR ("Viewer Error"),
	FULFILLMENT_ERROR ("Fulfillment Service Error");

	String _errorType;

	AnalyticsFolioDownloadErrorType(String errorType) {
		_errorType = errorType;
	}

	public String toString() {
		return _errorType;
	}
}
