/*
 * Two states that carry no data: a download is either running or paused.
 */
package com.calviza.filliboyakatalog.analytics;

/**
 * The state that the analytics tracker keeps for each folio download it has seen start.
 */
public enum FolioDownloadAnalyticsState {
	DOWNLOAD_RUNNING,
	DOWNLOAD_PAUSED
}
