/*
 * Two purchase categories, each holding the fixed label that toString returns, such as "Free" for
 * FREE.
 */
package com.calviza.filliboyakatalog.analytics;

/**
 * The entitlement category of a folio. toString is the value reported to analytics and the first
 * field of the products string.
 */
public enum PurchaseType {
	FREE ("Free"),
	SINGLE ("Single");

	String _purchaseType;

	PurchaseType(String purchaseType) {
		_purchaseType = purchaseType;
	}

	@Override
	public String toString() {
		return _purchaseType;
	}
}
