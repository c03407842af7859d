package com.calviza.filliboyakatalog.entitlement;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * This service is used to obtain entitlement from the OEM's provided direct entitlement service.
 * 
 */
@Singleton
public class DirectEntitlementService {

    /**
     * Names of the query parameters sent with the sign-in request.
     */
    protected static final String APP_VERSION_PARAM = "appVersion";
    protected static final String APP_ID_PARAM      = "appId";
    protected static final String UUID_PARAM        = "uuid";
    
    private SettingsService      _settingsService;
    private HttpUtils            _httpUtils;
    private DeviceUtils          _deviceUtils;
    private DirectEntitlementParser _xmlParser;

    /**
     * signalFactory is accepted for injection but is not kept.
     */
    @Inject
    public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService, DeviceUtils deviceUtils, 
    		DirectEntitlementParser xmlParser)
    {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }

    /**
     * 
     * Use this method when you want to get a signInOnly token from the OEM's Direct Entitlement web service.
     * 
     * @param emailAddress User name or email address to use to sign-in to the OEM's Direct Entitlement web service.
     * @param password Password to use to sign-in to the OEM's Direct Entitlement web service.
     * 
     * @return DirectEntitlementResponse object containing all relevant information about the result of the service call
     * including, obviously, the signInOnly token.
     * 
     * @throws DirectEntitlementParserException
     * @throws IOException
     */
    public DirectEntitlementResponse getToken(String emailAddress, String password) throws Exception {
    	DirectEntitlementResponse result = new DirectEntitlementResponse();
        
        if (Strings.isNullOrEmpty(emailAddress) || Strings.isNullOrEmpty(password)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        } else {
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
            String payload;
            HttpURLConnection connection = null;
            
            payload = _xmlParser.createCredentialsPayload(emailAddress, password);

            queryParams.add(new BasicNameValuePair(APP_ID_PARAM, _deviceUtils.getApplicationId()));
            queryParams.add(new BasicNameValuePair(APP_VERSION_PARAM, _deviceUtils.getMarketingVersion()));
            queryParams.add(new BasicNameValuePair(UUID_PARAM, _deviceUtils.getDeviceId()));

            try {
                String baseEntitlementUrl = _settingsService.getString("Endpoints/DirectEntitlement"); 
                
                if (!Strings.isNullOrEmpty(baseEntitlementUrl)) {
                
                    // now check to see if there's a http connection available
                    List<Header> headers = new ArrayList<Header>();
                    headers.add(new BasicHeader("Accept", "application/xml"));
                    // Posts the XML credentials to the configured endpoint with
                    // /SignInWithCredentials appended. For example, a setting ending in /ent gives
                    // a path ending in /ent/SignInWithCredentials.
                    connection = _httpUtils.createConnection(baseEntitlementUrl + "/SignInWithCredentials", queryParams, payload, headers, "application/xml", "POST", 0L);
                    if (connection != null) {
                        connection.connect();
                        // Make sure response code is in the 200 range.
                        int statusCode = connection.getResponseCode();
                        // Only a success status has its body parsed. For any other status the body
                        // is not read, and only the status is copied into the default response.
                        if (HttpUtils.isHttpSuccessful(statusCode)) {
                            // get the response xml stream
                            result = _xmlParser.parseSignInResponse(connection.getInputStream());
                        } else {
                            result.httpResponseCode = statusCode;
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", statusCode);
                        }
                    } else {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", baseEntitlementUrl);
                    }
                } else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
                }
            } finally {
                // Disconnect runs even if connect, getResponseCode or parsing throws.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (result == null) {
                // guard against a null parse result; create an empty result just to avoid NPE
                result = new DirectEntitlementResponse();
            }
        }

        return result;
    }
}
