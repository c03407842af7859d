/*
 * String constants that name entitlement types. The private constructor prevents instances, so the
 * constants are referenced only statically.
 */
package com.calviza.filliboyakatalog.entitlement;

public class EntitlementType {

    public static final String SUBSCRIPTION = "subscription";
    public static final String PROMOTION    = "promotion";
    public static final String FREE         = "free";
    public static final String INTEGRATOR   = "integrator";
    public static final String RECEIPT      = "receipt";
    public static final String OTHER        = "other";

    private EntitlementType() {

    }
}
