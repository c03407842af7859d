/*
 * Signals a failure to retrieve entitlements. The parser throws it for VERIFICATION_FAILED and as
 * the fallback for retrieval and ticket errors, and its constructors forward to
 * EntitlementException.
 */
package com.calviza.filliboyakatalog.entitlement.exceptions;

/**
 * Exception retrieving entitlements.
 */
public class EntitlementsRetrievalException extends EntitlementException {
    private static final long serialVersionUID = 1L;

    public static final int VERIFICATION_FAILED = 201;

    public EntitlementsRetrievalException(int errorCode, String msg, Throwable cause) {
        super(errorCode, msg, cause);
    }

    public EntitlementsRetrievalException(int errorCode, String msg) {
        super(errorCode, msg);
    }

    public EntitlementsRetrievalException(int errorCode, String msg, boolean temporary) {
        super(errorCode, msg, temporary);
    }
}
