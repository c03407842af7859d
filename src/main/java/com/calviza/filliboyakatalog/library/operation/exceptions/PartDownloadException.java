package com.calviza.filliboyakatalog.library.operation.exceptions;

import com.calviza.filliboyakatalog.ViewerException;

/**
 * This exception represents an exception that occurred in a ZIP part downloading operation. 
 */
public class PartDownloadException extends ViewerException {

	/**
	 * Codes go in steps of ten. SectionDownloadException maps NETWORK_EXCEPTION to its network
	 * code, the filesystem and extraction codes to STORAGE_ERROR, INVALID_MD5 to MD5_MISMATCH, and
	 * INVALID_OPERATION_STATE to UNKNOWN_ERROR.
	 */
	public static final int NETWORK_EXCEPTION = 10;
	public static final int INTERNAL_FILESYSTEM_EXCEPTION = 20;
	public static final int EXTRACTION_EXCEPTION = 30;
	public static final int SD_FILESYSTEM_ERROR = 40;
	public static final int INVALID_OPERATION_STATE = 50;
	public static final int INVALID_MD5 = 60;
	
	private static final long serialVersionUID = 1L;

	/**
	 * This constructor simply takes an int to describe the error code and
	 * a string describing the error.
	 * 
	 * @param errorCode The error code representing the ViewerException.
	 * @param message A description of the error.
	 */
	public PartDownloadException(int errorCode, String message) {
		super(errorCode, message);
	}

    /**
     * This constructor takes an int to describe the error code a string to describe the error
     * and a throwable as a cause for this throwable
     *
     * @param errorCode
     * @param message
     * @param throwable
     */
    public PartDownloadException(int errorCode, String message, Throwable throwable) {
        super(errorCode, message, throwable);
    }


}
