/*
 * Base exception for entitlement errors that passes an integer error code, a message, an optional
 * cause and an optional temporary flag straight to ViewerException; the constructors add no logic
 * of their own. Its codes 23 to 28 do not overlap the subclass codes, so the code alone tells each
 * case apart.
 */
package com.calviza.filliboyakatalog.entitlement.exceptions;

import com.calviza.filliboyakatalog.ViewerException;

/**
 * Base exception for entitlement service errors.
 */
public class EntitlementException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public static final int UNKNOWN_ERROR = 26;
    public static final int INVALID_TICKET = 23;
    public static final int INVALID_ARGUMENTS = 24;
    public static final int NOT_FOUND = 25;
    public static final int SERVICE_UNAVAILABLE = 27;
    public static final int UNAUTHORIZED = 28;

    public EntitlementException(int errorCode, String msg, Throwable cause) {
        super(errorCode, msg, cause);
    }

    /**
     * The only constructor that takes both a cause and a temporary flag; neither subclass offers
     * this combination.
     */
    public EntitlementException(int errorCode, String msg, Throwable cause, boolean temporary) {
        super(errorCode, msg, cause, temporary);
    }

    public EntitlementException(int errorCode, String msg) {
        super(errorCode, msg);
    }

    /**
     * temporary is passed on to ViewerException; the parser sets it false only for UNAUTHORIZED.
     */
    public EntitlementException(int errorCode, String msg, boolean temporary) {
        super(errorCode, msg, temporary);
    }
}
