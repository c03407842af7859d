/*
 * Keeps this device's entitlement-server ticket and logged-in state, together with two
 * pending-action flags: logout queued and re-register queued. All four are saved in the
 * "EntitlementPrefs" shared preferences and cached in nullable fields that load lazily. getTicket
 * is the hub. It loads the ticket or obtains one by registering the device, then retries any
 * queued re-registration or logout. Every server call (receipt registration, entitlement fetch,
 * logout, token login) first calls getTicket and sends the ticket as a query parameter. Each one
 * then passes the parsed TicketResponse to updateFromTicketResponse, which stores any new ticket
 * and updates the login state, firing the authentication-changed signal when that state changes.
 */
package com.calviza.filliboyakatalog.entitlement;

import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.entitlement.exceptions.EntitlementException;
import com.calviza.filliboyakatalog.entitlement.exceptions.EntitlementsRetrievalException;
import com.calviza.filliboyakatalog.library.model.Marketplace;
import com.calviza.filliboyakatalog.purchasing.Receipt;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.HttpUtils;
import com.calviza.filliboyakatalog.utils.SharedPreferencesFactory;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A single shared instance, so every caller sees the same cached ticket and flags.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntitlementXmlParser _xmlParser;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    DirectEntitlementService _directEntitlementService;

    /**
     * null means not yet read from preferences. getTicket reads it on first use and registers the
     * device if preferences hold no ticket either.
     */
    private String _ticket = null;
    /**
     * The three Boolean fields are tri-state: null means the stored value has not been loaded yet.
     * Their getters load it on first access, defaulting to false.
     */
    private Boolean _logoutQueued = null;
    private Boolean _reregisterQueued = null;
    private Boolean _isAuthenticated = null;

    /**
     * Receives a dispatch only when setAuthenticationValue actually flips the logged-in value.
     */
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;

    SharedPreferencesFactory _sharedPreferencesFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;

    /**
     * Request parameter names sent to the entitlement server, as query-string or POST pairs.
     */
    protected static final String AUTH_TOKEN_PARAM = "authToken";
    protected static final String TICKET_PARAM = "ticket";
    protected static final String RECEIPT_PARAM = "receipt";
    protected static final String STORE_PARAM = "store";
    protected static final String TARGET_DIMENSION_PARAM = "targetDimension";
    protected static final String APP_ID_PARAM = "appId";
    protected static final String APP_VERSION_PARAM = "appVersion";
    protected static final String PRODUCT_ID_PARAM = "productId";

    /**
     * Name of the preferences file opened in mode 0, followed by the keys stored in it.
     */
    private static final String ENTITLEMENT_PREFS = "EntitlementPrefs";
    private static final String ENTITLEMENT_TICKET = "entitlementTicket";
    private static final String ENTITLEMENT_LOGGED_IN = "entitlementLoggedIn";
    private static final String ENTITLEMENT_LOGOUT_QUEUED = "entitlementLogoutQueued";
    private static final String ENTITLEMENT_REREGISTER_QUEUED = "entitlementReregisterQueued";
    /**
     * Values for the store parameter, chosen in registerDevice from the configured marketplace.
     */
    private static final String AMAZON_STORE = "amazon";
    private static final String ANDROID_STORE = "android";
    private static final String TARGET_DIMENSION_ALL = "all";

    @Inject
    public EntitlementService(SignalFactory signalFactory,
                              BackgroundExecutor backgroundExecutor,
                              SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;

        // The signal is created before the seeding task is queued, so it already exists when
        // getAuthenticationChangedSignal is first called.
        _authenticationChangedSignal = _signalFactory.createSignal();

        // Reads the stored login flag off the calling thread. If isAuthenticated runs before this
        // task, it seeds the value synchronously instead; both paths read the same preference.
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                seedAuthenticationValue();
            }
        });
    }

    /**
     * Synchronized, and that lock is reentrant. This matters because the logout call below calls
     * getTicket again. By then logout has already cleared the queued flag, so the nested call
     * skips the logout branch and the recursion stops after one level.
     */
    public synchronized String getTicket() {
        if (_ticket == null) {
            _ticket = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0)
                    .getString(ENTITLEMENT_TICKET, null);
        }

        // With no stored ticket, the device registers without one. If registration returns null,
        // setTicket(null) throws IllegalArgumentException; it is caught, _ticket stays null, and
        // the next call tries again.
        if (_ticket == null) {
            try {
                setTicket(registerDevice(null));
            } catch (IllegalArgumentException e) {
                _ticket = null;
            }
        } else if (isReregisterQueued()) {
            try {
                // With a ticket present, the current ticket is sent back to the server. A null
                // result makes setTicket throw, because null differs from the current ticket.
                // registerDevice only clears the queued flag after a non-null result, so the retry
                // repeats on later calls.
                setTicket(registerDevice(_ticket));
            } catch (IllegalArgumentException e) {
                // keep the current ticket; re-registration stays queued
            }
        }

        // A queued logout is retried only when there is a ticket to send. Without one there is no
        // session to end, so the flag is simply dropped.
        if (isLogoutQueued()) {
            if (_ticket != null) {
                logout();
            } else {
                setLogoutQueued(false);
            }
        }

        return _ticket;
    }

    /**
     * Posts a receipt for one order to origin + "/accounts/" + AccountId + "/issues/" + orderId +
     * "/receipt". Parser failures are only logged, IOException propagates to the caller, and a
     * null connection sends nothing and returns normally.
     */
    public void registerReceipt(String orderId, Receipt receipt) throws EntitlementException, IOException {
        HttpURLConnection connection = null;
        List<NameValuePair> queryStringPairs = new ArrayList<NameValuePair>();
        List<NameValuePair> postDataPairs = new ArrayList<NameValuePair>();
        // getTicket may itself perform registration or logout network calls before this request is
        // built.
        queryStringPairs.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
        postDataPairs.add(new BasicNameValuePair(RECEIPT_PARAM, receipt.toString()));

        try {
            connection = _httpUtils.createConnection(
                    _settingsService.getString("Endpoints/EntitlementOrigin") +
                            "/accounts/" +
                            _settingsService.getString("AccountId") +
                            "/issues/" +
                            orderId +
                            "/receipt",
                    queryStringPairs,
                    postDataPairs,
                    "POST");
            if (connection != null) {
                connection.connect();
                // On success, the response is read as a ticket response, so a receipt can change
                // the login state and the ticket. On failure, the error stream goes to the
                // parser's receipt-error path.
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    // update our authentication value and ticket
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(response);
                } else {
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same flow as registerReceipt, but posts to origin + "/accounts/" + AccountId + "/receipt"
     * with no order id in the path.
     */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException {
        HttpURLConnection connection = null;
        List<NameValuePair> queryStringPairs = new ArrayList<NameValuePair>();
        List<NameValuePair> postDataPairs = new ArrayList<NameValuePair>();
        queryStringPairs.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
        postDataPairs.add(new BasicNameValuePair(RECEIPT_PARAM, receipt.toString()));

        try {
            connection = _httpUtils.createConnection(
                    _settingsService.getString("Endpoints/EntitlementOrigin") +
                            "/accounts/" +
                            _settingsService.getString("AccountId") +
                            "/receipt",
                    queryStringPairs,
                    postDataPairs,
                    "POST");
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    // update our authentication value and ticket
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(response);
                } else {
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * An empty product list means no productId pairs are posted, so this asks for every
     * entitlement on the account.
     */
    public List<Entitlement> getEntitlements() throws EntitlementException {
        return _getEntitlements(new ArrayList<String>());
    }

    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
        // An empty list returns an empty result without any network call. This differs from the
        // no-argument overload, which sends an empty list to the server.
        return productIds.isEmpty() ? new ArrayList<Entitlement>() : _getEntitlements(productIds);
    }

    @Override
    public boolean isAuthenticated() {
        // Seeds synchronously if the background task from the constructor has not run yet, so
        // unboxing below never sees null.
        if (_isAuthenticated == null)
            seedAuthenticationValue();

        return _isAuthenticated;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Attempts to contact the entitlement server to end the currently logged in user's session. If
     * a network call fails for any reason, later calls to getTicket() will retry the network call
     * until successful.
     */
    @Override
    public void logout() {
        HttpURLConnection connection = null;

        // Runs when the user is logged in, or when a logout is still owed from an earlier failure.
        if (isAuthenticated() || isLogoutQueued()) {
            // Local state flips to logged out and the signal fires before the network call. The
            // queued flag is cleared first so the getTicket call below does not start a nested
            // logout.
            setAuthenticationValue(false);
            setLogoutQueued(false);

            List<NameValuePair> queryStringPairs = new ArrayList<NameValuePair>();
            queryStringPairs.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));

            try {
                connection = _httpUtils.createConnection(
                        _settingsService.getString("Endpoints/EntitlementOrigin") + "/user/logout",
                        queryStringPairs,
                        null,
                        "POST");
                if (connection != null) {
                    connection.connect();
                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                        // update our authentication value and ticket

                        TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                        updateFromTicketResponse(response);
                    } else {
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            } catch (Exception e) {
                // Any failure, including exception types that are not logged, re-queues the logout
                // so a later getTicket retries it. The local state stays logged out.
                setLogoutQueued(true);
                if (e instanceof IOException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
                } else if (e instanceof EntitlementParserException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
                } else if (e instanceof EntitlementException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Exchanges the credentials for a token through the direct service, then uses the token for
     * the ticket login. It returns the resulting login state, and returns the stored state
     * unchanged if the credentials are empty or no token is obtained.
     */
    @Override
    public boolean authenticate(String userName, String password) throws Exception {
        if (!Strings.isNullOrEmpty(userName) && !Strings.isNullOrEmpty(password)) {
            DirectEntitlementResponse retVal = _directEntitlementService.getToken(userName, password);

            if (HttpUtils.isHttpSuccessful(retVal.httpResponseCode) && !Strings.isNullOrEmpty(retVal.token)) {
                authenticate(retVal.token);
            }
        } else {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }

        return isAuthenticated();
    }

    /**
     * Only sets the flag. The actual re-registration happens on the next getTicket call that finds
     * a ticket present.
     */
    public void queueReregisterDevice() {
        setReregisterQueued(true);
    }

    /**
     * Does nothing when the value equals the current ticket, so passing the same ticket twice is
     * harmless. A null or empty value that differs from the current one throws, e.g. current "abc"
     * with "" passed in throws, while "abc" with "abc" returns quietly.
     */
    protected synchronized void setTicket(String ticketId) {
        if (_ticket == null || !_ticket.equals(ticketId)) {
            if (Strings.isNullOrEmpty(ticketId))
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticketId);
            _ticket = ticketId;

            final SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
            edit.putString(ENTITLEMENT_TICKET, _ticket);
            // apply() updates the in-memory preferences immediately and writes to disk
            // asynchronously.
            edit.apply();
        }
    }

    /**
     * Asks the server for a ticket and returns the ticket from the response, or null on any
     * failure. When ticket is null or empty no ticket parameter is sent, which requests a fresh
     * registration rather than a renewal.
     */
    protected String registerDevice(String ticket) {
        String retVal = null;
        HttpURLConnection connection = null;
        List<NameValuePair> queryStringPairs = new ArrayList<NameValuePair>();

        String store;

        // Only Marketplace.AMAZON maps to "amazon"; every other marketplace is sent as "android".
        if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
            store = AMAZON_STORE;
        } else {
            store = ANDROID_STORE;
        }

        queryStringPairs.add(new BasicNameValuePair(STORE_PARAM, store));

        // Falls back to "all" when the settings provide no rendition string.
        final String supportedRenditions = _settingsService.getSupportedRenditionsAsServerString();
        if (supportedRenditions != null) {
            queryStringPairs.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, supportedRenditions));
        } else {
            queryStringPairs.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, TARGET_DIMENSION_ALL));
        }

        if (!Strings.isNullOrEmpty(ticket))
            queryStringPairs.add(new BasicNameValuePair(TICKET_PARAM, ticket));

        try {
            connection = _httpUtils.createConnection(
                    _settingsService.getString("Endpoints/EntitlementOrigin") + "/ticket",
                    queryStringPairs);
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                    // Also updates the login state and stores the ticket through
                    // updateFromTicketResponse before the value is returned.
                    retVal = updateFromTicketResponse(response);
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
        } catch (EntitlementParserException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The re-register flag is cleared only once a ticket actually came back, so failures leave
        // the re-registration queued.
        if (retVal != null)
            setReregisterQueued(false);
        return retVal;
    }

    /**
     * Shared by every server call. It returns the response's ticket, which may be null, and
     * setTicket is skipped in that case so the old ticket is kept.
     */
    protected String updateFromTicketResponse(TicketResponse response) {
        // When the server already reports the session as logged out, a pending logout is no longer
        // needed.
        if (!response.isLoggedIn) {
            setLogoutQueued(false);
        }
        setAuthenticationValue(response.isLoggedIn);
        if (response.ticket != null)
            setTicket(response.ticket);
        return response.ticket;
    }

    /**
     * Runs on the background executor from the constructor, or inline from isAuthenticated. A
     * missing key reads as false.
     */
    private void seedAuthenticationValue() {
        _isAuthenticated = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0)
                .getBoolean(ENTITLEMENT_LOGGED_IN, false);
    }

    private void setAuthenticationValue(boolean newValue) {
        // Goes through isAuthenticated so the stored value is loaded before comparing. For
        // example, with stored false, passing true saves it and dispatches true, while passing
        // false does nothing.
        if (newValue != isAuthenticated()) {
            _isAuthenticated = newValue;

            final SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
            edit.putBoolean(ENTITLEMENT_LOGGED_IN, _isAuthenticated);
            edit.apply();

            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    /**
     * The first call reads the persisted flag, so a logout queued before the app restarted is
     * still honoured.
     */
    private boolean isLogoutQueued() {
        if (_logoutQueued == null) {
            _logoutQueued = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0)
                    .getBoolean(ENTITLEMENT_LOGOUT_QUEUED, false);
        }
        return _logoutQueued;
    }

    /**
     * Writes to preferences only when the value changes, which avoids redundant commits.
     */
    private void setLogoutQueued(boolean newValue) {
        if (newValue != isLogoutQueued()) {
            _logoutQueued = newValue;

            SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
            edit.putBoolean(ENTITLEMENT_LOGOUT_QUEUED, _logoutQueued);
            edit.apply();
        }
    }

    private boolean isReregisterQueued() {
        if (_reregisterQueued == null) {
            _reregisterQueued = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0)
                    .getBoolean(ENTITLEMENT_REREGISTER_QUEUED, false);
        }
        return _reregisterQueued;
    }

    /**
     * Same load-compare-persist pattern as setLogoutQueued, using its own preference key.
     */
    private void setReregisterQueued(boolean newValue) {
        if (newValue != isReregisterQueued()) {
            _reregisterQueued = newValue;

            SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
            edit.putBoolean(ENTITLEMENT_REREGISTER_QUEUED, _reregisterQueued);
            edit.apply();
        }
    }

    /**
     * Posts the ticket and one productId pair per id (the same key repeated) to origin +
     * "/accounts/" + AccountId. It returns null when no connection is created.
     */
    private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException {
        List<Entitlement> retVal = null;
        HttpURLConnection connection = null;
        List<NameValuePair> queryStringPairs = new ArrayList<NameValuePair>();
        List<NameValuePair> postDataPairs = new ArrayList<NameValuePair>();

        queryStringPairs.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));

        for (String productId : productIds) {
            postDataPairs.add(new BasicNameValuePair(PRODUCT_ID_PARAM, productId));
        }

        try {
            connection = _httpUtils.createConnection(
                    _settingsService.getString("Endpoints/EntitlementOrigin") +
                            "/accounts/" +
                            _settingsService.getString("AccountId"),
                    queryStringPairs,
                    postDataPairs,
                    "POST");
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    // An entitlements response carries its own ticket response, so fetching
                    // entitlements also refreshes the login state and the ticket.
                    EntitlementsResponse response = _xmlParser.parseEntitlementsResponse(connection.getInputStream());
                    // update everything
                    updateFromTicketResponse(response.ticketResponse);

                    retVal = response.entitlements;

                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", retVal);
                } else {
                    _xmlParser.throwEntitlementsRetrievalError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            // Parser and I/O failures are both wrapped in EntitlementsRetrievalException with code
            // 26, keeping the cause.
            throw new EntitlementsRetrievalException(26,
                    "unable to parse entitlements response.", e);
        } catch (IOException e) {
            throw new EntitlementsRetrievalException(26,
                    "IOException while trying to connect to communicate with entitlement server.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return retVal;
    }

    /**
     * Posts the auth token, application id and marketing version along with the current ticket,
     * then returns the login state reported after the update. An empty token returns false without
     * any network call.
     */
    private boolean authenticate(String value) throws Exception {
        boolean retVal = false;
        if (Strings.isNullOrEmpty(value)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        } else {
            HttpURLConnection connection = null;
            List<NameValuePair> queryStringPairs = new ArrayList<NameValuePair>();
            List<NameValuePair> postDataPairs = new ArrayList<NameValuePair>();

            queryStringPairs.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));

            postDataPairs.add(new BasicNameValuePair(AUTH_TOKEN_PARAM, value));
            postDataPairs.add(new BasicNameValuePair(APP_ID_PARAM, _deviceUtils.getApplicationId()));
            postDataPairs.add(new BasicNameValuePair(APP_VERSION_PARAM, _deviceUtils.getMarketingVersion()));

            try {
                // Failures while building the connection or connecting are rethrown as
                // EntitlementException with code 26. Exceptions from reading the response code or
                // parsing the response are not wrapped and propagate as they are.
                connection = _httpUtils.createConnection(
                        _settingsService.getString("Endpoints/EntitlementOrigin") +
                                "/integrators/" +
                                _settingsService.getString("IntegratorId") +
                                "/accounts/" +
                                _settingsService.getString("AccountId") +
                                "/tickets",
                        queryStringPairs,
                        postDataPairs,
                        "POST");
            } catch (Exception e) {
                throw new EntitlementException(26,
                        e.getMessage(), e, true);
            }

            try {
                if (connection != null) {
                    try {
                        connection.connect();
                    } catch (Exception e) {
                        throw new EntitlementException(26,
                                e.getMessage(), e, true);
                    }

                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                        // update
                        TicketResponse response = _xmlParser.parseTicketResponse(connection.getInputStream());
                        updateFromTicketResponse(response);
                    } else {
                        // A non-success status goes to the parser's ticket-error path with the
                        // error stream, and the login state is not updated.
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reads the state after updateFromTicketResponse, so a server that answers logged-out
            // yields false even on HTTP success.
            retVal = isAuthenticated();
        }

        return retVal;
    }
}
