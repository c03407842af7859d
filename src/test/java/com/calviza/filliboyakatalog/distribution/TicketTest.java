/*
 * Checks the two ticket flows against the local test server. The entitlement service registers for
 * a ticket once the server answers and keeps it in shared preferences. The distribution service
 * renews its ticket when its clock has moved past the renewal age, and signs in again with the
 * stored credentials when the server refuses that renewal. The tests swap the server and the clock
 * to reach each branch, and assert on the exact request paths the server recorded.
 */
package com.calviza.filliboyakatalog.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.utils.TimeUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import server.LocalServer;

public class TicketTest extends AppTestCase {

    @Test
    public void theDeviceRegistersForAnEntitlementTicketOnceTheServerAnswersAndKeepsIt() throws Exception {
        // With the server stopped first, no ticket can exist yet, so the null check shows that the
        // ticket comes from the later start.
        _server.stop();
        EntitlementService entitlement = get(EntitlementService.class);
        assertNull(entitlement.getTicket());

        _server = LocalServer.start(_samples);
        startLibrary(); // its update asks for the priced issue's entitlements, with a ticket
        // The ticket is read straight from the preferences file, which proves it is stored and not
        // only held in memory.
        String ticket = RuntimeEnvironment.getApplication().getSharedPreferences("EntitlementPrefs", 0)
                .getString("entitlementTicket", null);
        assertNotNull(ticket);
        assertEquals(ticket, entitlement.getTicket());
        // Exactly one ticket request is expected, because a second one would mean the service
        // asked again instead of reusing the stored ticket.
        assertEquals(1, Collections.frequency(_server.getRequests(), "/entitlement/ticket"));
    }

    @Test
    public void theContentViewerRenewsItsTicketAfterFiveMinutesAndSignsInAgainWhenRefused() throws Exception {
        setSetting("AccountId", "");
        DistributionService distribution = get(DistributionService.class);
        assertTrue(distribution.authenticate("reader@example.com", "secret"));
        String signedIn = distribution.getTicket();
        // The offset sits in a one-element array so the anonymous clock can read a value the test
        // changes later. Six minutes puts the clock past the five-minute age named by the test.
        final long[] later = {6 * 60 * 1000};
        distribution._timeUtils = new TimeUtils() {
            @Override
            public long currentTimeMillis() {
                return System.currentTimeMillis() + later[0];
            }
        };
        assertEquals(200, distribution.getFolios(null).responseCode);
        // The order in the log shows that the sign-in comes first, and that the renewal happens
        // when the issues request needs the ticket.
        assertEquals("[/origin/signInWithCredentials, /origin/renewTicket, /edge/issues]", _server.getRequests().toString());
        String renewed = distribution.getTicket();
        assertNotEquals(signedIn, renewed);

        // a new server knows no ticket: it refuses the renewal, and the stored credentials sign in
        _server.stop();
        _server = LocalServer.start(_samples);
        // The renewed ticket was taken at fake time +6 min, so +12 min is again six minutes past
        // it and beyond the renewal age.
        later[0] = 12 * 60 * 1000;
        assertEquals(200, distribution.getFolios(null).responseCode);
        // The new server's log starts empty, so it holds only this call: the refused renewal, the
        // credential sign-in and then the issues request.
        assertEquals("[/origin/renewTicket, /origin/signInWithCredentials, /edge/issues]", _server.getRequests().toString());
        assertNotEquals(renewed, distribution.getTicket());
    }
}
