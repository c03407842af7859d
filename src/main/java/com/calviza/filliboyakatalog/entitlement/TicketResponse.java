package com.calviza.filliboyakatalog.entitlement;

/**
 * Represents the parsed result of an entitlement ticket response.
 */
public class TicketResponse {
    public String ticket = null;
    /**
     * Stays false unless the response carries an isLoggedIn element.
     */
    public boolean isLoggedIn = false;
}
