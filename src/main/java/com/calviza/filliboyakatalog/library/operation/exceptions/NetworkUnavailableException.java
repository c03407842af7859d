/*
 * Signals that no network is available. It uses error code -1 and an empty message, and always
 * shows the no-network string resource to the user.
 */
package com.calviza.filliboyakatalog.library.operation.exceptions;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;

public class NetworkUnavailableException extends ViewerException {
	
	private static final long serialVersionUID = 1L;
	
	public NetworkUnavailableException() {
		super(-1, "");
	}
	
	@Override
	public String getUserFacingErrorMessage() {
		return MainApplication.getResourceString(R.string.download_error_no_network);
	}

}
