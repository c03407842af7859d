package com.calviza.filliboyakatalog.library.operation.exceptions;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;

/**
 * Folio download failure with codes 701 to 709. No 705 is defined here.
 */
public class FolioDownloadException extends ViewerException {

	public static final int APP_VERSION_NOT_SUPPORTED = 701;
	public static final int DOWNLOAD_COMPLETE_NOT_ACCEPTED = 702;
	public static final int DOWNLOAD_VERIFICATION_FAILED = 703;
	public static final int ENTITLEMENT_VERFICATION_FAILED = 704;
	public static final int NOT_ENOUGH_SPACE_TO_DOWNLOAD = 706;

    public static final int EXTERNAL_STORAGE_MISSING = 707;

    public static final int EXTERNAL_STORAGE_ERROR = 708;

    public static final int FOLIO_FORMAT_VERSION_NOT_SUPPORTED = 709;

	private static final long serialVersionUID = 1L;
	
	/**
	 * This constructor simply takes an int to describe the error code and
	 * a string describing the error.
	 * 
	 * @param errorCode The error code representing the ViewerException.
	 * @param message A description of the error.
	 */
	public FolioDownloadException(int errorCode, String message) {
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
    public FolioDownloadException(int errorCode, String message, Throwable throwable) {
        super(errorCode, message, throwable);
    }

	@Override
	public String getUserFacingErrorMessage() {
		// Stays null for codes without a case, including DOWNLOAD_COMPLETE_NOT_ACCEPTED and any
		// code not listed above, so callers can receive null.
		String error = null;
		switch (getErrorCode()) {
		case FolioDownloadException.APP_VERSION_NOT_SUPPORTED:
			error = MainApplication.getResourceString(R.string.download_error_app_version);
			break;
		// Verification failure uses the same "no fulfillments" text that SectionDownloadException
		// uses for FULFILLMENT_ERROR.
		case FolioDownloadException.DOWNLOAD_VERIFICATION_FAILED:
			error = MainApplication.getResourceString(R.string.download_error_no_fulfillments);
			break;
		case FolioDownloadException.ENTITLEMENT_VERFICATION_FAILED:
			error = MainApplication.getResourceString(R.string.download_error_no_entitlement);
			break;
		case FolioDownloadException.NOT_ENOUGH_SPACE_TO_DOWNLOAD:
			error = MainApplication.getResourceString(R.string.download_error_no_free_space);
			break;
		case FolioDownloadException.EXTERNAL_STORAGE_MISSING:
			error = MainApplication.getResourceString(R.string.download_error_missing_sd_storage);
            break;
        case FolioDownloadException.EXTERNAL_STORAGE_ERROR:
            error = MainApplication.getResourceString(R.string.download_error_storage_error);
            break;
		case FolioDownloadException.FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
		    error = MainApplication.getResourceString(R.string.download_error_folio_format_version);
		    break;
        }
		return error;
	}
	
}
