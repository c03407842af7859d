package com.calviza.filliboyakatalog.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.library.model.Marketplace;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the merged settings map, starting from the local settings and later overwritten for the
 * four endpoint keys in _endpointMap once the configuration service answers.
 */
@Singleton
public class SettingsService {

	public static final String ACCOUNT_ID = "AccountId";
	public static final String INTEGRATOR_ID = "IntegratorId";
	public static final String MARKETPLACE = "Marketplace";	
	static final String GOOGLEPLAY_TAG = "GooglePlay";
	static final String AMAZON_TAG = "Amazon";
	public static final String FULFILLMENT_ORIGIN = "Endpoints/FulfillmentOrigin";
	public static final String FULFILLMENT_EDGE = "Endpoints/FulfillmentEdge";
	public static final String DIRECT_ENTITLEMENT_ENDPOINT = "Endpoints/DirectEntitlement";
	public static final String ENTITLEMENT_ORIGIN = "Endpoints/EntitlementOrigin";
	public static final String CONFIG_ORIGIN = "Endpoints/ConfigurationServiceOrigin";

	public static final String ANALYTICS_SHOW_OPTIN_DIALOG = "Analytics/ShowOptInDialog";
	public static final String ANALYTICS_ACCOUNT_ID = "Analytics/AccountId";
	public static final String ANALYTICS_PUBLICATION_ID = "Analytics/PublicationId";
	public static final String ANALYTICS_SEGMENT_ID = "Analytics/SegmentId";
	public static final String SCALE_UP_FOLIOS_MAXIMUM = "ScaleUpFoliosMaximum"; 
	
	public static final String AUTO_OPEN_FOLIO_AFTER_DOWNLOAD = "AutoOpenFolioAfterDownload"; 
	public static final String ENTITLEMENT_BANNER_AUTO_HIDE = "AutoHideEntitlementBanner"; 
	public static final String FORGOT_PASSWORD_URL = "SignInUi/ForgotPasswordUrl"; 
	public static final String CREATE_ACCOUNT_URL = "SignInUi/CreateAccountUrl"; 
	public static final String PROMPT_ON_UPDATED_FOLIOS = "PromptOnUpdatedFolios"; 
	public static final String AMAZON_DEFAULTSUB = "Marketplace/Amazon/DefaultSubscription"; 
	public static final String PRIVACY_POLICY_URL = "PrivacyPolicyUrl";

	//other settings
	static final String SUPPORTED_RENDITIONS_TAG = "SupportedRenditions";
	
	//Title display preferences
	public static final String TITLE_DISPLAY_PROPERTY = "TitleDisplayProperty";
	public static final String TITLE_PUBLICATION_NAME = "PublicationName";
	public static final String TITLE_FOLIO_NUMBER = "FolioNumber";
	
	/**
	 * Maps each endpoint setting key to the name under which the configuration service response
	 * lists that endpoint; only these keys are ever replaced by the refresher.
	 */
	static Map<String, String> _endpointMap;
	private Map<String, Object> _settings;
	private ConfigService _configService;
	private LocalSettingsReader _localSettingsReader;
	private BackgroundExecutor _backgroundExecutor;
	private NetworkUtils _networkUtils;
	
	static {
		_endpointMap = new HashMap<String, String> ();
		_endpointMap.put (DIRECT_ENTITLEMENT_ENDPOINT, "external_signin");
		_endpointMap.put (FULFILLMENT_EDGE, "edge");
		_endpointMap.put (FULFILLMENT_ORIGIN, "origin");
		_endpointMap.put (ENTITLEMENT_ORIGIN, "entitlement");
	}
	
	@Inject
	public SettingsService (ConfigService configService, LocalSettingsReader localSettingsReader,
	    BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
		this._configService = configService;
		this._localSettingsReader = localSettingsReader;
		this._backgroundExecutor = backgroundExecutor;
		this._networkUtils = networkUtils;
		// The local settings must be loaded before the refresher can run, because it reads
		// CONFIG_ORIGIN, ACCOUNT_ID and INTEGRATOR_ID from this map.
		this._settings = this._localSettingsReader.getSettings();
		// When offline, the network handler is registered instead, so the refresh waits until
		// connectivity returns; the refresher removes the handler after a successful fetch.
		if(this._networkUtils.isOnline()) {
			this._backgroundExecutor.execute(this._endpointSettingsRefresher);
		} else {
			this._networkUtils.getNetworkChangedSignal().add(this._networkChangeHandler);
		}
	}

	private String replaceRootPath( String configUrl, String settingValue )
	{
	    URL serviceUrl;
	    URL settingUrl;

	    try
	    {
	        serviceUrl = new URL( configUrl );
	    }
	    catch ( MalformedURLException e )
	    {
	        DpsLog.e( DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + configUrl );
	        return settingValue;
	    }

	    try
	    {
	        settingUrl = new URL( settingValue );
	    }
	    catch ( MalformedURLException e )
	    {
	        DpsLog.e( DpsLogCategory.CONFIG, "Error when parse Url from setting." + settingValue );
	        return settingValue;
	    }

	    try
	    {
	        // Query and fragment of both URLs are dropped here; only the paths are joined, with no
	        // separator added between them.
	        serviceUrl = new URL( serviceUrl.getProtocol(), serviceUrl.getHost(), serviceUrl.getPort(),
	            serviceUrl.getPath() + settingUrl.getPath() );
	    }
	    catch ( MalformedURLException e )
	    {
	        DpsLog.e( DpsLogCategory.CONFIG, "Error when composing Url from setting." );
	    }
	    // If composing failed, this still returns the parsed configUrl rather than settingValue.
	    return serviceUrl.toString();
	}

	
	/**
	 * getString gets a textual setting value.
	 * Note that getting a setting value might result in a nested lookup such as Endpoints/ConfigurationServiceOrigin
	 * @param key textual value
	 * @return String value of the desired setting 
	 */
	public String getString(String key) {
		// A lookup of an endpoint key before endpoints are retrieved triggers a blocking fetch on
		// the calling thread, so this call can do network work. Non-endpoint keys never trigger
		// it.
		if(!this._configService.hasRetrievedEndpoints() && _endpointMap.containsKey(key) && this._networkUtils.isOnline()) {
			//Run the task directly
			this._endpointSettingsRefresher.run();
		}
		// The cast throws ClassCastException if the stored value is not a String, for example the
		// renditions collection.
		return (String) this._settings.get(key);
	}

	/**
	 * getInteger gets the integer value of a given setting.
	 * @param key key name
	 * @return integer or null if integer not found or parseble
	 */
	public Integer getInteger(String key) {
		String temp = getString(key);
		return temp != null ? Ints.tryParse(temp) : null;
	}

	/**
	 * Gets a float value from settings.
	 * @param key key name
	 * @return Float or null if not found or parseable.
	 */
	public Float getFloat(String key) {
		String temp = getString(key);
		return temp != null ? Floats.tryParse(temp) : null;
	}

	/**
	 * gets a boolean value.
	 * @param key key name
	 * @return Boolean or null if not found or parseble
	 */
	public Boolean getBoolean(String key) {
		Boolean boolValue = null;
		
		String temp = getString(key);
		
		if (temp != null) {
			// Only "true" or "false", in any case, are accepted; any other text yields null rather
			// than false.
			if ("true".equalsIgnoreCase(temp)) {
				boolValue = true;
			} else if ("false".equalsIgnoreCase(temp)) {
				boolValue = false;
			}
		}
		
		return boolValue;
	}

	
	/**
	 * Gets the marketplace. Default is none.
	 * @return Marketplace enum.
	 */
	public Marketplace getMarketplace() {
		try {
			// A missing Marketplace setting makes getString return null, and the resulting
			// NullPointerException is caught to fall back to NONE. Only the exact text
			// "GooglePlay" maps to GOOGLE.
			return getString(MARKETPLACE).equals("GooglePlay") ? Marketplace.GOOGLE : Marketplace.NONE;
		} catch (Throwable t) {
			return Marketplace.NONE;
		}
	}

	/**
	 * Gets the supported renditions as list of TargetDimension objects.
	 * @return list of TargetDimension
	 */
	@SuppressWarnings ("unchecked")
	public Collection<TargetDimension> getSupportedRenditions() {
		return (Collection<TargetDimension>) this._settings.get(SUPPORTED_RENDITIONS_TAG);
	}

	/**
	 * Returns supported renditions as comma separated string for server query.
	 * @return String of comma separated renditions.
	 */
	public String getSupportedRenditionsAsServerString() {
		String result = null;
		Collection<TargetDimension> renditions = getSupportedRenditions();
		if (renditions != null && renditions.size() > 0) {
			// Each TargetDimension is written with its toString, so the server string depends on
			// that format.
			result = Joiner.on(",").join(renditions);
		}
		return result;
	}

	public boolean isAdobeContentViewer() {
		//If there is no AcccountId, then the content viewer is in Adobe Content Viewer mode.
		return (Strings.isNullOrEmpty(this.getString(ACCOUNT_ID)));
	}
	
	private Runnable _endpointSettingsRefresher = new Runnable()
	{			
		@Override
		public synchronized void run() {
			if(!SettingsService.this._configService.hasRetrievedEndpoints()) {
				ConfigService.ViewerRoleResponse response = SettingsService.this._configService.getViewerRoleEndpoints(getString(CONFIG_ORIGIN), getString(ACCOUNT_ID), getString(INTEGRATOR_ID), null);
				// Success is judged by the service state after the call, not by the response,
				// which is only read when endpoints were retrieved.
				if(SettingsService.this._configService.hasRetrievedEndpoints()) {
					//Endpoints were retrieved.
					DpsLog.d(DpsLogCategory.CONFIG,
							"[Configuration Service] : " + "Apply configuration from service: ");
					for(Map.Entry<String, String> entry : _endpointMap.entrySet()) {
						DpsLog.d(DpsLogCategory.CONFIG,
								"[Configuration Service] : " + entry.getKey() + " : " + response.endpoints.get(entry.getValue()));
						String endPoint = response.endpoints.get(entry.getValue());
						// An endpoint that already has a local value keeps its path on the
						// service's root; one without a local value takes the service value as is,
						// which may be null if the response lacks that name.
						if (SettingsService.this._settings.containsKey(entry.getKey()))
						{
							//Replace default hard coded endpoint host and port with the configuration service result.
						    endPoint = replaceRootPath( endPoint, SettingsService.this._settings.get(entry.getKey()).toString() );
						}
						SettingsService.this._settings.put(entry.getKey(), endPoint);
					}
					//Unregister the callback on internet reachable from the background executor
					SettingsService.this._networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
			}
		}
	};
	
	/**
	 * Callback for any network state changed. 
	 */
	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo t) {
			// Every network change while online schedules a refresh; the run itself does nothing
			// once endpoints are retrieved.
			if(SettingsService.this._networkUtils.isOnline()) {
				SettingsService.this._backgroundExecutor.execute(SettingsService.this._endpointSettingsRefresher);
			}
		}
	};
}
