package com.calviza.filliboyakatalog.entitlement;

import java.util.List;

/**
 * Represents the parsed entitlements details response.
 */
public class EntitlementsResponse {
    public TicketResponse ticketResponse = null;
    /**
     * Stays null when the response has no entitlements element.
     */
    public List<Entitlement> entitlements = null;
}
