/*
 * Two engagement types, each holding the fixed label that toString returns, such as "Auto Started"
 * for AUTO_STARTED.
 */
package com.calviza.filliboyakatalog.analytics;

/**
 * How an overlay came to start. toString is the value reported to analytics.
 */
public enum EngagementType {
	USER_INITIATED ("User Initiated"),
	AUTO_STARTED ("Auto Started");

	String _engagementType;

	EngagementType(String engagementType) {
		_engagementType = engagementType;
	}

	@Override
	public String toString() {
		return _engagementType;
	}
}
