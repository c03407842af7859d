package com.calviza.filliboyakatalog.library.operation.exceptions;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;

/**
 * This exception represents an exception that occurred while trying to retrieve metadata.
 */
public class MetadataRetrievalFailedException extends ViewerException {

	/**
	 * These codes only distinguish failures for code that reads getErrorCode(). The user always
	 * sees the same text.
	 */
	public static final int NETWORK_ERROR = 12;
	public static final int INTERNAL_SERVER_ERROR = 22;
	public static final int PARSE_ERROR = 32;
	public static final int UNKNOWN_ERROR = 42;
	
	private static final long serialVersionUID = 1L;

	/**
	 * This constructor simply takes an int to describe the error code.
	 * 
	 * @param errorCode The error code representing the ViewerException.
	 */
	public MetadataRetrievalFailedException(int errorCode) {
		// The message is always empty, so only the error code tells failures apart.
		super(errorCode, "");
	}
	
	public MetadataRetrievalFailedException() {
		this(UNKNOWN_ERROR);
	}

	@Override
	public String getUserFacingErrorMessage() {
		// Same generic text for every error code.
		return MainApplication.getResourceString(R.string.download_error_unknown);
	}
}
