package com.calviza.filliboyakatalog.library.operation.exceptions;

import com.calviza.filliboyakatalog.ViewerException;

/**
 * This exception represents an exception raised by an operation.
 */
public class OperationException extends ViewerException {

	/**
	 * Codes in the 900 range. There is no user-facing message override here, so ViewerException's
	 * version applies.
	 */
	public static final int DOUBLE_COMPLETION = 900;
	public static final int INVALID_OPERATION_STATE = 901;
	
	private static final long serialVersionUID = 1L;

	/**
	 * This constructor simply takes an int to describe the error code and
	 * a string describing the error.
	 * 
	 * @param errorCode The error code representing the ViewerException.
	 * @param message A description of the error.
	 */
	public OperationException(int errorCode, String message) {
		super(errorCode, message);
	}
}
