/*
 * Reports a distribution failure as a ViewerException that also keeps the request URL and the
 * server response code. Both are appended to the message for debugging and stay readable through
 * the getters. The user-facing text depends only on the error code.
 */
package com.calviza.filliboyakatalog.library.operation.exceptions;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;

import java.net.URL;

public class DistributionException extends ViewerException {

	public static final int BAD_RESPONSE = 35;
	public static final int UNKNOWN_ERROR = 55;
	public static final int UNEXPECTED_CONTENT_TYPE = 45;
	public static final int INVALID_TICKET = 65;
	private static final long serialVersionUID = 1L;
	
	private final URL _url;
	private final int _responseCode;

	/**
	 * This constructor takes the URL and the Distribution response code for further debugging.
	 * 
	 * @param errorCode
	 * @param message
	 * @param throwable
	 * @param url
	 * @param responseCode
	 */
	public DistributionException(int errorCode, String message, Throwable throwable, URL url, int responseCode) {
		// No separator is added before "URL". For example, message "Bad response", a null url and
		// code 500 give "Bad responseURL: Unknown, ResponseCode: 500".
		super(errorCode, message +"URL: "+((url!=null)?(url.toString()):"Unknown")+", ResponseCode: "+responseCode, throwable);
		
		_url = url;
		_responseCode = responseCode;
	}

	public URL getUrl()
	{
		return _url;
	}
	
	public int getResponseCode()
	{
		return _responseCode;
	}

	@Override
	public String getUserFacingErrorMessage() {
		// Only INVALID_TICKET (65) gets its own string. BAD_RESPONSE, UNKNOWN_ERROR,
		// UNEXPECTED_CONTENT_TYPE and any other code all show the issue-list error.
		switch (getErrorCode()) {
		case DistributionException.INVALID_TICKET:
			return MainApplication.getResourceString(R.string.update_error_invalid_ticket);
		default:
			return MainApplication.getResourceString(R.string.update_error_issue_list);
		}
	}
	
}
