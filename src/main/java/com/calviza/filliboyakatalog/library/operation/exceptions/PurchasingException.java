/*
 * Purchasing failure with error code -1. It can carry a string resource id for an alert, and 0
 * means no alert id was given.
 */
package com.calviza.filliboyakatalog.library.operation.exceptions;

import com.calviza.filliboyakatalog.ViewerException;

public class PurchasingException extends ViewerException {
	private static final long serialVersionUID = 1L;
	
	private final int _alertMessageId;
	
	public PurchasingException(String message) {
		this(message, 0);
	}
	
	public PurchasingException(int alertMessageId) {
		this(null, alertMessageId);
	}
	
	public PurchasingException(String message, int alertMessageId) {
		// A null message, as in the alert-id-only constructor, becomes the default text, so
		// getMessage never returns null here.
		super(-1, message != null ? message : "Unknown purchasing exception");
		_alertMessageId = alertMessageId;
	}

	/**
	 * @return A resource ID that identifies a error alert message.
	 */
	public int getAlertMessageId() {
		return _alertMessageId;
	}
}
