/*
 * Checked exception that only wraps a cause for entitlement parsing failures, and nothing is
 * logged.
 */
package com.calviza.filliboyakatalog.entitlement;

public class EntitlementParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntitlementParserException(Throwable throwable) {
        super(throwable);
    }

}
