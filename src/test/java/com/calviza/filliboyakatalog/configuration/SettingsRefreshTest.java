/*
 * Checks that the endpoint roots keep their shipped values while the device is offline, and move
 * to the server's new viewer role root once the network returns.
 */
package com.calviza.filliboyakatalog.configuration;

import static org.junit.Assert.assertEquals;

import com.calviza.filliboyakatalog.AppTestCase;

import org.junit.Test;

public class SettingsRefreshTest extends AppTestCase {

    @Test
    public void theConfigurationServiceMovesTheEndpointRootsOnceTheNetworkComesBack() throws Exception {
        // The moved root is set before the app starts, so only a request to the server can reveal
        // it.
        _server.setViewerRoleRoot("http://127.0.0.1:18642/moved");
        setNetworkConnected(false);
        startLibrary();
        SettingsService settings = get(SettingsService.class);
        // offline the service is not asked, and the library loads from the shipped endpoints
        assertEquals("http://127.0.0.1:18642/edge", settings.getString(SettingsService.FULFILLMENT_EDGE));

        // The new values are read straight after the broadcast with no wait, so they must be in
        // place by the time setNetworkConnected returns.
        setNetworkConnected(true);
        assertEquals("http://127.0.0.1:18642/moved/edge", settings.getString(SettingsService.FULFILLMENT_EDGE));
        assertEquals("http://127.0.0.1:18642/moved/origin", settings.getString(SettingsService.FULFILLMENT_ORIGIN));
        assertEquals("http://127.0.0.1:18642/moved/entitlement", settings.getString(SettingsService.ENTITLEMENT_ORIGIN));
        assertEquals("http://127.0.0.1:18642/moved/direct", settings.getString(SettingsService.DIRECT_ENTITLEMENT_ENDPOINT));
    }
}
