/*
 * Checked exception that carries only a cause for failures while reading a direct entitlement
 * reply, and it logs nothing.
 */
package com.calviza.filliboyakatalog.entitlement;

public class DirectEntitlementParserException extends Exception {

    /**
     * generated serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    public DirectEntitlementParserException(
            Throwable throwable) {
        super(throwable);
    }

}
