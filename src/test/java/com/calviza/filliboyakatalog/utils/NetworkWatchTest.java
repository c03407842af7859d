package com.calviza.filliboyakatalog.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calviza.filliboyakatalog.AppTestCase;
import com.calviza.filliboyakatalog.library.model.LibraryModel;

import org.junit.Test;

import java.util.TreeSet;
import java.util.concurrent.Callable;

import server.LocalServer;

public class NetworkWatchTest extends AppTestCase {

    @Test
    public void aLibraryUpdateThatFailedOfflineRunsAgainWhenTheNetworkComesBack() throws Exception {
        setNetworkConnected(false);
        _server.stop();
        startLibrary(); // its update fails
        assertFalse(get(NetworkUtils.class).isOnline());

        _server = LocalServer.start(_samples);
        setNetworkConnected(true);
        assertTrue(get(NetworkUtils.class).isOnline());
        final LibraryModel library = get(LibraryModel.class);
        waitFor("the library update", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _server.getRequests().contains("/edge/issues") && library.getCurrentStateChangingOperation() == null;
            }
        });
        assertEquals("[spring, summer]", new TreeSet<String>(library.getFolios().keySet()).toString());
    }
}
