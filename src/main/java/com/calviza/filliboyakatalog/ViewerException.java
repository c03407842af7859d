/*
 * Base for checked exceptions that carry an integer error code, appended to the message, and a
 * flag marking the failure as temporary.
 */
package com.calviza.filliboyakatalog;

public abstract class ViewerException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int _errorCode;

	/**
	 * Stays false unless a constructor taking a boolean sets it.
	 */
	public boolean temporary = false;

	public ViewerException(int errorCode, String detailMessage) {
		// The code is appended without a space: detail "Load failed" with code 5 gives "Load
		// failed(Code 5)".
		super(detailMessage + "(Code " + errorCode + ")");
		_errorCode = errorCode;
	}

	public ViewerException(int errorCode, String detailMessage, Throwable cause) {
		super(detailMessage + "(Code " + errorCode + ")", cause);
		_errorCode = errorCode;
	}

	public ViewerException(int errorCode, String detailMessage, Throwable cause, boolean temp) {
		super(detailMessage + "(Code " + errorCode + ")", cause);
		_errorCode = errorCode;
		temporary = temp;
	}

	public ViewerException(int errorCode, String detailMessage, boolean temp) {
		super(detailMessage + "(Code " + errorCode + ")");
		_errorCode = errorCode;
		temporary = temp;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public String getUserFacingErrorMessage() {
		// Returns null unless a subclass overrides it.
		return null;
	}
}
