package com.calviza.filliboyakatalog.library.operation.exceptions;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This exception represents an overall section download exception
 */
public class SectionDownloadException extends ViewerException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * There was a network related issue when downloading the files for this section 
	 */
	public static final int NETWORK_EXCEPTION = 11;
	
	/**
	 * There was an issue finding fulfillment URLs for this section
	 */
	public static final int FULFILLMENT_ERROR = 51;
	
	/**
	 * There was a storage related error when attempting to write this section to disk
	 */
	public static final int STORAGE_ERROR = 31;
	
	/**
	 * The zip file for this section could not be downloaded because there is no disk space
	 */
	public static final int NO_FREE_DISK_SPACE = 41;
	
	/**
	 * The MD5 hash for this section did not match the expected value
	 */
	public static final int MD5_MISMATCH = 21;
	
	/**
	 * The current user is not entitled to download this section
	 */
	public static final int ENTITLEMENT_ERROR = 61;
	
	public static final int UNKNOWN_ERROR = 71;
	
	private final List<Throwable> _throwables;
	
	/**
	 *
	 * @param message user facing message related to the exception
	 * @param throwables all the throwables caught
	 */
	public SectionDownloadException(String message, List<Throwable> throwables) {
		// throwables must not be null, since size() is called on it here. The cause is set only
		// for exactly one throwable. An empty list yields UNKNOWN_ERROR and no cause.
		super(getDominantCauseError(throwables), message, throwables.size() == 1 ? throwables.iterator().next() : null);
		_throwables = throwables;
	}
	
	/**
	 * Creates a SectionDownloadException with just a user facing message and a error code for UNKNOWN_ERROR
	 * @param message
	 */
	public SectionDownloadException(String message) {
		super(UNKNOWN_ERROR, message, null);
		
		_throwables = null;
	}

	/**
	 * Null when built with the message-only constructor.
	 */
	public Collection<Throwable> getThrowables()
	{
		return _throwables;
	}
	
	@Override
	public void printStackTrace(PrintStream ps) {
		super.printStackTrace(ps);
		// With one throwable it is already printed as the cause. Each entry is listed only when
		// there are several.
		if (_throwables != null && _throwables.size() > 1) {
			for (Throwable t : _throwables) {
				ps.append("\tSuppressed: ");
				t.printStackTrace(ps);
			}
		}
	}
	
	@Override
	public void printStackTrace(PrintWriter writer) {
		super.printStackTrace(writer);
		if (_throwables != null && _throwables.size() > 1) {
			for (Throwable t : _throwables) {
				writer.append("\tSuppressed: ");
				t.printStackTrace(writer);
			}
		}
	}

	@Override
	public String getUserFacingErrorMessage() {
		String error = null;
		switch (getErrorCode()) {
		case NETWORK_EXCEPTION:
			error = MainApplication.getResourceString(R.string.download_error_no_network);
			break;
		case MD5_MISMATCH:
			error = MainApplication.getResourceString(R.string.download_error_md5_mismatch);
			break;
		case STORAGE_ERROR:
			error = MainApplication.getResourceString(R.string.download_error_storage_error);
			break;
		case NO_FREE_DISK_SPACE:
			error = MainApplication.getResourceString(R.string.download_error_no_free_space);
			break;
		case FULFILLMENT_ERROR:
			error = MainApplication.getResourceString(R.string.download_error_no_fulfillments);
			break;
		case ENTITLEMENT_ERROR:
			error = MainApplication.getResourceString(R.string.download_error_no_entitlement);
			break;
		case UNKNOWN_ERROR:
		default:
			error = MainApplication.getResourceString(R.string.download_error_unknown);
		}
		
		return error;
	}

	/**
	 * Only DistributionException and PartDownloadException map to specific codes. Anything else is
	 * UNKNOWN_ERROR. ENTITLEMENT_ERROR and NO_FREE_DISK_SPACE are never produced here.
	 */
	private static int getErrorCodeFromThrowable(Throwable throwable) {
		int errorCode = UNKNOWN_ERROR;
		
		if (throwable instanceof DistributionException) {
			errorCode = FULFILLMENT_ERROR;
		}
		else if (throwable instanceof PartDownloadException) {
			PartDownloadException pde = (PartDownloadException)throwable;
			
			switch (pde.getErrorCode()) {
			case PartDownloadException.NETWORK_EXCEPTION:
				errorCode = NETWORK_EXCEPTION;
				break;
			case PartDownloadException.SD_FILESYSTEM_ERROR:
			case PartDownloadException.INTERNAL_FILESYSTEM_EXCEPTION:
			case PartDownloadException.EXTRACTION_EXCEPTION:
				errorCode = STORAGE_ERROR;
				break;
			case PartDownloadException.INVALID_MD5:
				errorCode = MD5_MISMATCH;
				break;
			default:
				break;
			}
		}
		
		return errorCode;
	}
	
	public static int getDominantCauseError(List<Throwable> throwables) {
		int errorCode = UNKNOWN_ERROR;
		
		if (throwables == null || throwables.size() == 0) {
			return errorCode;
		}
		
		int size = throwables.size();
		if (size == 1) {
			errorCode = getErrorCodeFromThrowable(throwables.get(0));
		}
		else {
			Collection<Integer> count = new ArrayList<Integer>();
			for (Throwable throwable : throwables) {
				//Given at least one storage error, the user is at a inconvenience regardless of the underlying cause of download failure
				if (getErrorCodeFromThrowable(throwable) == STORAGE_ERROR) {
					return STORAGE_ERROR;
				}
				
				count.add(getErrorCodeFromThrowable(throwable));
			}
			
			int networkCount = 0;
			int unknownCount = 0;
			int fulfillmentCount = 0;
			for (int e : count) {
				switch (e) {
				case NETWORK_EXCEPTION:
					networkCount++;
					break;
				case UNKNOWN_ERROR:
					unknownCount++;
					break;
				case FULFILLMENT_ERROR:
					fulfillmentCount++;
					break;
				// With several failures, MD5_MISMATCH counts as unknown.
				default:
					unknownCount++;
					break;
				}
			}
			
			// A category wins outright only with more than half. Network and fulfillment tie at a
			// third or more each, and network wins the tie. For 5 failures, majority is 2 and
			// minority is 2, so 2 network, 2 fulfillment and 1 unknown yield NETWORK_EXCEPTION.
			int majority = (int)Math.floor((double)size / 2);
			int minority = (int)Math.ceil((double)size / 3);
			
			if (networkCount > majority) {
				return NETWORK_EXCEPTION;
			}
			else if (unknownCount > majority) {
				return UNKNOWN_ERROR;
			}
			else if (fulfillmentCount > majority) {
				return FULFILLMENT_ERROR;
			}
			else if (networkCount >= minority && fulfillmentCount >= minority) {
				return NETWORK_EXCEPTION;
			} else {
				return UNKNOWN_ERROR;
			}
		}
		
		// Reached only when there is exactly one throwable.
		return errorCode;
	}

}
