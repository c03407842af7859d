/*
 * Defines the sign-in service the app talks to. Callers keep the blocking credential check off the
 * UI thread, and can read the signed-in flag or listen on the change signal instead of polling it.
 */
package com.calviza.filliboyakatalog.auth;

import com.calviza.filliboyakatalog.signal.Signal;

/**
 * The service that signs the user in and out. ApplicationModule hands out DistributionService in
 * content-viewer mode and EntitlementService otherwise.
 */
public interface AuthenticationProvider {

    /**
     * Signs the user in with the given credentials; blocks on the network, so it must not run on
     * the UI thread.
     * @return true if the user is signed in afterwards
     */
    boolean authenticate(String username, String password) throws Exception;

    /**
     * Signs the user out.
     */
    void logout();

    boolean isAuthenticated();

    /**
     * Dispatches the new signed-in state whenever it changes.
     */
    Signal<Boolean> getAuthenticationChangedSignal();
}
