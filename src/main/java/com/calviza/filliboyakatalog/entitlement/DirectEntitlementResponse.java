/*
 * Mutable result of a sign-in call, and httpResponseCode stays -1 until a status is assigned.
 */
package com.calviza.filliboyakatalog.entitlement;

public class DirectEntitlementResponse {
    
	public int       httpResponseCode  = -1;
	public String    token             = null;
	public String    errorCode         = null;

}
