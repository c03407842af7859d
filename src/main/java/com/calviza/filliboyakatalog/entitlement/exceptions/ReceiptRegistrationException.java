/*
 * Signals a failure to register a purchase receipt. throwReceiptRegistrationError picks its codes
 * 100 to 103 from the errorCode text, and every constructor forwards to EntitlementException.
 */
package com.calviza.filliboyakatalog.entitlement.exceptions;

/**
 * Error registering purchase receipt to server.
 */
public class ReceiptRegistrationException extends EntitlementException {
    private static final long serialVersionUID = 1L;

    /**
     * The parser pairs INVALID_PURCHASE, INVALID_BROKER and PUBLICATION_CONFIGURATION with status
     * 400, and STORE_DOWN with status 503.
     */
    public static final int INVALID_PURCHASE = 100;
    public static final int INVALID_BROKER = 101;
    public static final int STORE_DOWN = 102;
    public static final int PUBLICATION_CONFIGURATION = 103;

    public ReceiptRegistrationException(int errorCode, String msg, Throwable cause) {
        super(errorCode, msg, cause);
    }

    public ReceiptRegistrationException(int errorCode, String msg) {
        super(errorCode, msg);
    }

    public ReceiptRegistrationException(int errorCode, String msg, boolean temporary) {
        super(errorCode, msg, temporary);
    }
}
