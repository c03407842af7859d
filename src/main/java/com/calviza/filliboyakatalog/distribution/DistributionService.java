/*
 * Talks to a distribution back end over HTTP to list folios, download previews, metadata,
 * manifests and part contents, check whether downloads are allowed, verify entitlement and report
 * completed downloads. Each request builds its URL from one of two endpoint settings plus folio or
 * part path segments. It adds either the account id or, in content-viewer mode, a ticket, then
 * appends a cached set of device parameters. The connection is opened through HttpUtils, XML
 * bodies are parsed with DistributionXmlParser, and the connection is disconnected in a finally
 * block. Authentication state (ticket, username, password) is cached in fields and persisted in a
 * private SharedPreferences file. The ticket's timestamp controls renewal after five minutes, and
 * each sign-in or logout is broadcast through a Boolean signal.
 */
package com.calviza.filliboyakatalog.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.entitlement.exceptions.EntitlementException;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.image.RefCountedBitmap;
import com.calviza.filliboyakatalog.library.operation.exceptions.ManifestRetrievalFailedException;
import com.calviza.filliboyakatalog.library.operation.exceptions.MetadataRetrievalFailedException;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.FolioPart;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.model.vo.FolioDescriptor;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.HttpUtils;
import com.calviza.filliboyakatalog.utils.SharedPreferencesFactory;
import com.calviza.filliboyakatalog.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Interacts with the Distribution Service on a back-end server to perform tasks like retrieving a list
 * of available folios and downloading the content.
 * <p/>
 * When running in the Adobe Content Viewer and authenticated, a ticket is added to the
 * {@link #getFolios(String, String, String, boolean, boolean)},
 * {@link #getLibraryPreview(com.calviza.filliboyakatalog.model.Folio, com.calviza.filliboyakatalog.model.Orientation)},
 * {@link #retrieveManifest(com.calviza.filliboyakatalog.model.Folio)}, and {@link #getConnectionForPartDownload(com.calviza.filliboyakatalog.model.FolioPart, long)}
 * requests. The ticket for these calls can be obtained in one of three ways:<br>
 * <ul>
 * <li>If {@link #isAuthenticated()} returns {@code true} the ticket is returned from {@link #getTicket()}.</li>
 * <li>If not and if the username and password are stored in the preferences call
 * {@link #authenticate()} </li>
 * <li>If the username and password are not stored call {@link #authenticate(String, String)}
 * to sign in with credentials</li>
 * </ul>
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

	/**
	 * Names of query and POST parameters sent to the server.
	 */
	protected static final String BROKER_PARAM = "broker";
	private static final String BROKER_VALUE_NO_CHARGE_STORE = "noChargeStore";
	protected static final String TICKET_PARAM = "ticket";
	protected static final String ENTITLEMENT_TICKET_PARAM = "entitlementTicket";
	protected static final String EMAIL_PARAM = "emailAddress";
	protected static final String PASSWORD_PARAM = "password";
	protected static final String MAGAZINE_TITLE_PARAM = "magazineTitle";
	protected static final String TARGET_DIMENSION_PARAM = "targetDimension";
	private static final String TARGET_DIMENSION_VALUE_ALL = "all";
	protected static final String INCLUDE_DISABLED_PARAM = "includeDisabled";
	protected static final String INCLUDE_TEST_PARAM = "includeTest";
	protected static final String ACCOUNT_ID_PARAM = "accountId";
	protected static final String NONCE_PARAM = "nonce";
	/**
	 * Keys used inside the DISTRIBUTION_PREFS preferences file to persist the ticket and
	 * credentials.
	 */
	protected static final String DISTRIBUTION_TICKET = "distributionTicket";
	protected static final String DISTRIBUTION_USERNAME = "distributionUsername";
	protected static final String DISTRIBUTION_PASSWORD = "distributionPassword";
	protected static final String DISTRIBUTION_PREFS = "DistributionPrefs";
	private static final String SESSION_ID_PARAM = "sessionId";
	private static final String CLIENT_VERSION_PARAM = "clientVersion";
	private static final String VIEWER_VERSION_PARAM = "viewerVersion";
	private static final String CLIENT_ID_PARAM = "clientId";
	private static final String CLIENT_OS_PARAM = "clientOs";

	/**
	 * 120000 ms is a two-minute read timeout, used only for the folio list.
	 */
	private static final int GET_FOLIOS_READ_TIMEOUT = 120000;

	/**
	 * 5000 ms is a five-second connect timeout, used only for library previews.
	 */
	private static final int GET_PREVIEW_TIMEOUT = 5000;

	/**
	 * Built once by getDebugParams and appended to every request's parameters.
	 */
	private List<NameValuePair> _debugParams = null;

	/**
	 * A null value means the ticket has not yet been loaded, so getTicket reads it from
	 * preferences.
	 */
	private String _ticket = null;

	private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
	/**
	 * Starts at 0 and is not persisted. After process start, a stored ticket therefore always
	 * looks older than the renewal interval, and the first renewTicketIfNecessary call renews it.
	 */
	protected long _ticketTimestamp = 0;
	/**
	 * 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
	 */
	protected static final long TICKET_RENEW_INTERVAL = 5 * 60 * 1000;

	/**
	 * The injected fields are set only after the constructor returns.
	 */
	@Inject
	SettingsService _settingsService;

	@Inject
	BitmapFactory _bitmapFactory;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	HttpUtils _httpUtils;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	TimeUtils _timeUtils;

	private String	_username;
	private String	_password;

	@Inject
	public DistributionService(SignalFactory signalFactory)
	{
		// The single signal through which both authenticate and logout report changes.
		this._authenticationChangedSignal = signalFactory.createSignal();
	}

	/**
	 * Sends no title filter, and the dimension defaults to "all".
	 */
	public GetFoliosResponse getFolios(String ifModifiedSince)
	{
		return getFolios(ifModifiedSince, null, null, false, false);
	}

	public GetFoliosResponse getFolios(String ifModifiedSince, String targetDimension)
	{
		return getFolios(ifModifiedSince, null, targetDimension, false, false);
	}

	public GetFoliosResponse getFolios(String ifModifiedSince, String magazineTitle, String targetDimension)
	{
		return getFolios(null, magazineTitle, targetDimension, false, false);
	}

	/**
	 * Retrieves the collection of folios from the Distribution Server folio catalog for the given account.
	 *
	 * @param ifModifiedSince
	 *            the lastModified timestamp to use when adding an 'If-Modified-Since' HTTP header
	 * @param magazineTitle
	 *            the title to use when filtering the folio list
	 * @param targetDimension
	 *            the size of device. Defaults to "all" if <null>
	 * @param includeDisabled
	 *            true to include disabled folios in the list
	 * @param includeTest
	 *            true to include test folios in the list
	 * @return Wrapper object containing the list of folios and lastModified date; may be {@code null} if there is a problem
	 */
	public GetFoliosResponse getFolios(String ifModifiedSince, String magazineTitle, String targetDimension, boolean includeDisabled, boolean includeTest)
	{
		// resp stays null when an IOException or parse error occurs. For a non-success status, it
		// carries the code and Last-Modified but null descriptors.
		HttpURLConnection connection = null;
		GetFoliosResponse resp = null;

		try
		{
			List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

			// Outside content-viewer mode, the account id selects the catalog. In that mode, the
			// ticket does.
			if (!_settingsService.isAdobeContentViewer())
			{
				String accountId = _settingsService.getString("AccountId");
				queryParams.add(new BasicNameValuePair(ACCOUNT_ID_PARAM, accountId));
			}
			else
			{
				// Renewal is tried first, and sign-in with stored credentials runs only if renewal
				// reports failure. If both fail, the method returns without sending a request and
				// sets ticketIsExpired so the caller can ask for a sign-in.
				if (!renewTicketIfNecessary() && !authenticate())
				{
					resp = new GetFoliosResponse();
					resp.ticketIsExpired = true;
					return resp;
				}
				else
				{
					// renewTicketIfNecessary also returns true when no ticket is stored. In that
					// case addTicketParameter adds nothing and the request goes out without a
					// ticket.
					addTicketParameter(queryParams);
				}
			}

			queryParams.add(new BasicNameValuePair(INCLUDE_DISABLED_PARAM, String.valueOf(includeDisabled)));
			queryParams.add(new BasicNameValuePair(INCLUDE_TEST_PARAM, String.valueOf(includeTest)));
			if (magazineTitle != null)
			{
				queryParams.add(new BasicNameValuePair(MAGAZINE_TITLE_PARAM, magazineTitle));
			}
			// A null dimension is sent as "all" rather than being omitted.
			if (targetDimension != null)
			{
				queryParams.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, targetDimension));
			}
			else
			{
				queryParams.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, TARGET_DIMENSION_VALUE_ALL));
			}

			String path = getDomainPath(false) + "/issues";

			// createQueryParams appends the debug parameters to this same list.
			connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

			if (connection != null)
			{
				connection.setReadTimeout(GET_FOLIOS_READ_TIMEOUT);
				if (ifModifiedSince != null)
				{
					// Lets the server skip an unchanged list. Descriptors are parsed only when
					// isHttpSuccessful accepts the code, so callers should look at responseCode.
					connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
				}
				connection.connect();

				resp = new GetFoliosResponse();

				resp.responseCode = connection.getResponseCode();
				// Kept so the caller can pass it back as ifModifiedSince on the next request.
				resp.lastModified = connection.getHeaderField("Last-Modified");

				if (HttpUtils.isHttpSuccessful(resp.responseCode))
				{
					resp.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());
				}
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Error while fetching issues list.");
		}
		catch (DistributionParserException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
		finally
		{
			// Runs on every path, including the early ticketIsExpired return, where connection is
			// still null.
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return resp;
	}

	/**
	 * Retrieves the latest library preview image from Distribution Server.
	 *
	 * @param orientation
	 *            the orientation of the preview image to download
	 * @return the folio bitmap, or {@code null} if there is a problem
	 * @throws InterruptedException
	 *             if the operation becomes interrupted
	 */
	public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException
	{
		HttpURLConnection connection = null;
		RefCountedBitmap refCountedBitmap = null;

		// Stays empty when the version for the requested orientation is 0 or less, so the path
		// then ends in "/". For landscape version 3, the path ends
		// ".../libraryPreview/<orientation>/3".
		String version = "";

		if (orientation == Orientation.LANDSCAPE && folio.getLandscapePreviewVersion() > 0)
		{
			version = Integer.toString(folio.getLandscapePreviewVersion());
		}
		else if (orientation == Orientation.PORTRAIT && folio.getPortraitPreviewVersion() > 0)
		{
			version = Integer.toString(folio.getPortraitPreviewVersion());
		}

		String path = getDomainPath(false) + getFolioPathPart(folio) +
				"/libraryPreview/" + orientation.toString() + "/" + version;

		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		// No renewal is tried here, unlike in getFolios. The current ticket is sent only if it
		// exists and content-viewer mode is on.
		addTicketParameter(queryParams);

		try
		{
			connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

			if (connection != null)
			{
				// Only the connect timeout is set here.
				connection.setConnectTimeout(GET_PREVIEW_TIMEOUT);
				connection.connect();

				if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
				{
					byte[] buffer = new byte[8192];
					int bufferLen; // amount of data read into buffer
					// content length is -1 when the server does not send it
					ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(connection.getContentLength(), 0));
					InputStream in = null;
					try
					{
						in = connection.getInputStream();
						// The interrupt flag is checked after each 8 KB chunk. Thread.interrupted
						// clears the flag, so the thrown InterruptedException is the only
						// remaining trace of the interrupt.
						while ((bufferLen = in.read(buffer)) != -1)
						{
							bos.write(buffer, 0, bufferLen);

							if (Thread.interrupted())
							{
								throw new InterruptedException();
							}
						}
						bos.flush();
						// The whole body is buffered before decoding, so a partly read image is
						// never decoded.
						refCountedBitmap = _bitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size());
					}
					finally
					{
						if (in != null)
						{
							try
							{
								// A close failure is ignored because all bytes have already been
								// read.
								in.close();
							}
							catch (IOException e)
							{
								// do nothing
							}
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			// Logged at verbose level and swallowed, so the caller just gets null.
			DpsLog.v(DpsLogCategory.DISTRIBUTION, e, "Error while fetching library preview image.");
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return refCountedBitmap;
	}

	public boolean verifyDownloadAllowed()
	{
		// by pass Distribution Server when using the Adobe Content Viewer
		if (_settingsService.isAdobeContentViewer()) {
			return true;
		}

		HttpURLConnection connection = null;
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		String accountId = _settingsService.getString("AccountId");
		queryParams.add(new BasicNameValuePair(ACCOUNT_ID_PARAM, accountId));
		boolean downloadVerified = false;
		// true selects the FulfillmentOrigin endpoint instead of the edge endpoint.
		String path = getDomainPath(true) + "/verifyPurchaseAllowed";
		try
		{
			connection = _httpUtils.createConnection(path, createQueryParams(queryParams));
			if (connection != null)
			{
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode))
				{
					// Stays false on non-success responses and IO errors, so any failure means the
					// download is not verified.
					downloadVerified = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
				}
				else
				{
					// getStreamAsString returns "" when there is no error stream, so the log line
					// always has a body field.
					DpsLog.e(DpsLogCategory.DISTRIBUTION,
							"Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s",
							path, queryParams, responseCode, getStreamAsString(connection.getErrorStream()));
				}
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", path, queryParams);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return downloadVerified;
	}

	public EntitlementVerificationResponse verifyEntitlement(Folio folio)
	{
		// Throws IllegalArgumentException before any network work for a null folio, an empty id, a
		// version below 1, or a paid folio without an entitlement type.
		folioValidationEntitlement(folio);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

		// Both branches replace queryParams with a list that includes the debug parameters; only
		// the non-viewer branch adds the account id.
		if (_settingsService.isAdobeContentViewer())
		{
			// No account id is sent when using the Adobe Content Viewer
			queryParams = createQueryParams(queryParams);
		}
		else
		{
			String accountId = _settingsService.getString("AccountId");
			queryParams = createQueryParams(new BasicNameValuePair(ACCOUNT_ID_PARAM, accountId));
		}

		// Free folios use the noChargeStore broker plus the distribution ticket, if one applies.
		// Paid folios send only the EntitlementService ticket.
		if (folio.isFree())
		{
			postParams.add(new BasicNameValuePair(BROKER_PARAM, BROKER_VALUE_NO_CHARGE_STORE));
			addTicketParameter(postParams);
		}
		else
		{
			postParams.add(new BasicNameValuePair(ENTITLEMENT_TICKET_PARAM, _entitlementService.getTicket()));
		}
		// For a folio with id "f9", no subpath and server version 7, the path is
		// "<origin>/issues/f9/catalog/v2/7".
		String path = getDomainPath(true) + getFolioPathPart(folio) + "/catalog/v2/"
				+ folio.getCurrentServerVersion();
		HttpURLConnection connection = null;
		EntitlementVerificationResponse entitlementResponse = null;
		try
		{
			// A POST whose body carries postParams; the 0L start byte means no partial download.
			connection = _httpUtils.createConnection(path, queryParams, postParams, "POST", 0L);
			if (connection != null)
			{
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode))
				{
					entitlementResponse = DistributionXmlParser.parseEntitlementVerificationResponse(connection.getInputStream());
				}
				else
				{
					DpsLog.e(DpsLogCategory.DISTRIBUTION,
							"Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s",
							path, queryParams, responseCode, getStreamAsString(connection.getErrorStream()));
				}
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", path, queryParams);
		}
		catch (DistributionParserException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", path, queryParams);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		// Null after any HTTP error, IO failure or parse failure.
		return entitlementResponse;
	}

	/**
	 * Convenience method to get the connection for downloading the Folio part contents.
	 *
	 * @return HttpURLConnection
	 */
	public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part)
	{
		// Starts the download at byte 0.
		return getConnectionForPartDownload(part, 0);
	}

	/**
	 * Convenience method to get the connection for downloading the Folio part contents.
	 *
	 * @param startByte
	 *            the index of the first byte to start the download from.
	 * @return HttpURLConnection
	 */
	public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long startByte)
	{
		partValidationGeneral(part);

		DpsLog.d(DpsLogCategory.DOWNLOAD, "about to get connection for part ['%s'] starting with byte %d of %d",
				part.getId(), startByte, part.getDownloadSize());

		// For part "a1" at version 2 in folio "f9" with no subpath, the path is
		// "<edge>/issues/f9/articles/a1/2".
		String path = getDomainPath(false) + getPartPathPart(part) + "/" + part.getCurrentServerVersion();

		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		addTicketParameter(queryParams);

		// No connect or disconnect happens here. The caller owns the returned connection and must
		// close it.
		return _httpUtils.createConnection(path, createQueryParams(queryParams), "", "GET", startByte);
	}

	/**
	 * Retrieves the metadata archive for the given folio from the Distribution Server.
	 *
	 * @return FolioDescriptor containing the metadata we requested for the given id
	 * @throws com.calviza.filliboyakatalog.library.operation.exceptions.MetadataRetrievalFailedException
	 */
	public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException
	{
		FolioDescriptor metadata = null;

		folioValidationGeneral(folio);

		HttpURLConnection connection = null;
		String path = getDomainPath(false) + getFolioPathPart(folio) + "/"
				+ folio.getCurrentServerVersion() + "/articles/metadata";

		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		addTicketParameter(queryParams);

		// Starts as HTTP_OK so the finally block throws nothing extra when no response code was
		// ever read.
		int responseCode = HttpURLConnection.HTTP_OK;
		try
		{
			connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

			connection.connect();

			responseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode))
			{
				metadata = DistributionXmlParser.parseMetadataResponse(connection.getInputStream());
				// The id is overwritten with the requested folio's id so the descriptor matches
				// the folio asked for.
				metadata.id = folio.getId();
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new MetadataRetrievalFailedException(MetadataRetrievalFailedException.NETWORK_ERROR);
		}
		catch (DistributionParserException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new MetadataRetrievalFailedException(MetadataRetrievalFailedException.PARSE_ERROR);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}

			// Maps an error status that produced no metadata: codes below 500 become NETWORK_ERROR
			// and 500 and above become INTERNAL_SERVER_ERROR. For example, 404 gives NETWORK_ERROR
			// and 503 gives INTERNAL_SERVER_ERROR. A status that is neither success nor error
			// returns null.
			if (metadata == null && HttpUtils.isHttpError(responseCode))
			{
				if (responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR)
				{
					throw new MetadataRetrievalFailedException(MetadataRetrievalFailedException.NETWORK_ERROR);
				}
				else
				{
					throw new MetadataRetrievalFailedException(MetadataRetrievalFailedException.INTERNAL_SERVER_ERROR);
				}
			}
		}

		return metadata;
	}

	public boolean sendDownloadComplete(Folio folio, String nonce)
	{
		folioValidationGeneral(folio);
		// Both null and "" are rejected before any request is made.
		if (nonce == null || nonce.length() < 1)
		{
			throw new IllegalArgumentException("nonce [" + nonce + "] is required and must be non-empty.");
		}

		HttpURLConnection connection = null;
		boolean success = false;

		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		queryParams.add(new BasicNameValuePair(NONCE_PARAM, nonce));
		addTicketParameter(queryParams);
		try
		{
			// Sent to the origin endpoint, e.g. "<origin>/issues/f9/issueDownloadComplete".
			String path = getDomainPath(true) + getFolioPathPart(folio) + "/issueDownloadComplete";
			connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

			if (connection != null)
			{
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode))
				{
					success = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
				}
				else
				{
					DpsLog.i(DpsLogCategory.DISTRIBUTION,
							"Received unsuccessful response from Distribution Server. HTTP Status = %d", responseCode);
				}
			}
		}
		catch (MalformedURLException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return success;
	}

	public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException
	{
		FolioDescriptor folioDescriptor = null;

		folioValidationGeneral(folio);

		HttpURLConnection connection = null;
		// Same flow and error mapping as retrieveMetadata, but the path is
		// "<edge><subpath>/issues/<id>/manifest/<version>".
		String path = getDomainPath(false) + getFolioPathPart(folio) + "/manifest/"
				+ folio.getCurrentServerVersion();

		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		addTicketParameter(queryParams);

		int responseCode = HttpURLConnection.HTTP_OK;
		try
		{
			connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

			connection.connect();

			responseCode = connection.getResponseCode();
			if (HttpUtils.isHttpSuccessful(responseCode))
			{
				folioDescriptor = DistributionXmlParser.parseManifestResponse(connection.getInputStream());
				folioDescriptor.id = folio.getId();
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new ManifestRetrievalFailedException(ManifestRetrievalFailedException.NETWORK_ERROR);
		}
		catch (DistributionParserException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new ManifestRetrievalFailedException(ManifestRetrievalFailedException.PARSE_ERROR);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}

			// Codes below 500 map to NETWORK_ERROR and 500 and above to INTERNAL_SERVER_ERROR,
			// only when no descriptor was parsed.
			if (folioDescriptor == null && HttpUtils.isHttpError(responseCode))
			{
				if (responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR)
				{
					throw new ManifestRetrievalFailedException(ManifestRetrievalFailedException.NETWORK_ERROR);
				}
				else
				{
					throw new ManifestRetrievalFailedException(ManifestRetrievalFailedException.INTERNAL_SERVER_ERROR);
				}
			}
		}

		return folioDescriptor;
	}

	/**
	 * Exchanges the current ticket at the origin's /renewTicket. It returns true after storing a
	 * new ticket, and false when the server answers 401 or gives no ticket. Other failures throw
	 * EntitlementException.
	 */
	protected boolean renewTicket() throws EntitlementException, DistributionParserException
	{
		HttpURLConnection connection = null;
		boolean success = true;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// May load the ticket from preferences if none is in memory yet.
		String oldTicket = getTicket();

		params.add(new BasicNameValuePair(TICKET_PARAM, oldTicket));

		try
		{
			String path = getDomainPath(true) + "/renewTicket";
			try
			{
				// Any failure to build or open the connection is rethrown as EntitlementException,
				// so callers only handle that type and the parser exception.
				connection = _httpUtils.createConnection(path, createQueryParams(params));
			}
			catch (Exception e)
			{
				DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
				throw new EntitlementException(
						EntitlementException.UNKNOWN_ERROR,
						e.getMessage(),
						e,
						true);
			}
			if (connection != null)
			{
				try {
					connection.connect();
				} catch (Exception e) {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
					throw new EntitlementException(
							EntitlementException.UNKNOWN_ERROR,
							e.getMessage(),
							e,
							true);
				}
			}

			// when the ticket is already expired, it return 401 and it's not considered as an error
			if (!HttpUtils.isHttpSuccessful(connection.getResponseCode())
					&& connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				throw new EntitlementException(
						EntitlementException.UNKNOWN_ERROR,
						"HTTP response code is NOT OK:" + connection.getResponseCode(),
						true);
			}

			String newTicket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
			if (Strings.isNullOrEmpty(newTicket))
			{
				// when the ticket is expired the parser will detect ticket response
				// which will trigger a re-authentication with credentials
				success = false;
			}
			else
			{
				// setTicket also resets the timestamp, so no further renewal happens for five
				// minutes.
				setTicket(newTicket);
			}
		}
		catch (IOException e)
		{
			// when the ticket is already expired, you'll get an IOException
			try
			{
				// A 401 behind the IOException means the ticket has expired, which gives false.
				// Any other code throws EntitlementException. If reading the code itself fails,
				// that failure is ignored and false is returned.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
				{
					throw new EntitlementException(
							EntitlementException.UNKNOWN_ERROR,
							"HTTP response code is NOT OK:" + connection.getResponseCode(),
							true);
				}
			}
			catch (IOException e1)
			{
				// do nothing
			}
			success = false;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return success;
	}

	/**
	 * Synchronized so concurrent first calls build the list only once. Later calls return the same
	 * list, and the debug values are never refreshed for the life of the instance.
	 */
	private synchronized List<NameValuePair> getDebugParams()
	{
		if (_debugParams == null)
		{
			List<NameValuePair> nvpList = new ArrayList<NameValuePair>();

			nvpList.add(new BasicNameValuePair(SESSION_ID_PARAM, _deviceUtils.getDeviceId()));

			String clientVersion = _deviceUtils.getClientVersion();
			if (clientVersion.isEmpty())
			{
				// An empty client version is sent as "android-dev-build".
				clientVersion = "dev-build";
			}
			nvpList.add(new BasicNameValuePair(CLIENT_VERSION_PARAM, "android-" + clientVersion));

			nvpList.add(new BasicNameValuePair(VIEWER_VERSION_PARAM, MainApplication.VIEWER_VERSION.toString()));

			// Device info
            String clientId = Build.MANUFACTURER + " " + Build.MODEL;
            // trim catches the case where both build fields are empty, which would leave only " ".
            if (clientId.trim().isEmpty())
            {
                clientId = "Unknown Android Device";
            }
            nvpList.add(new BasicNameValuePair(CLIENT_ID_PARAM, clientId));

			// OS version
			nvpList.add(new BasicNameValuePair(CLIENT_OS_PARAM, Build.VERSION.RELEASE));

			_debugParams = nvpList;
		}

		return _debugParams;
	}

	/**
	 * Appends to and returns the caller's own list rather than a copy, so calling it twice on one
	 * list would duplicate the debug parameters. A null list is replaced by a fresh one.
	 */
	private List<NameValuePair> createQueryParams(List<NameValuePair> nvpList)
	{
		List<NameValuePair> retVal = nvpList;

		if (retVal == null)
		{
			retVal = new ArrayList<NameValuePair>();
		}

		retVal.addAll(getDebugParams());

		return retVal;
	}

	/**
	 * A null pair is skipped, which leaves only the debug parameters.
	 */
	private List<NameValuePair> createQueryParams(NameValuePair nvp)
	{
		List<NameValuePair> retVal = new ArrayList<NameValuePair>();

		if (nvp != null)
		{
			retVal.add(nvp);
		}

		retVal.addAll(getDebugParams());

		return retVal;
	}

	private void folioValidationGeneral(Folio folio)
	{
		if (folio == null)
		{
			throw new IllegalArgumentException("a non-null Folio is required.");
		}

		// Server versions start at 1. For example, version 0 or an empty id throws.
		if (Strings.isNullOrEmpty(folio.getId()) || folio.getCurrentServerVersion() < 1)
		{
			throw new IllegalArgumentException("both id [" + folio.getId() + "] and currentServerVersion ["
					+ folio.getCurrentServerVersion() + "] are required and must be valid.");
		}
	}

	private void partValidationGeneral(FolioPart<?> part)
	{
		if (part == null)
		{
			throw new IllegalArgumentException("a non-null FolioPart is required");
		}

		if (Strings.isNullOrEmpty(part.getServerId()) || part.getCurrentServerVersion() < 1)
		{
			throw new IllegalArgumentException("both serverId [" + part.getServerId()
					+ "] and currentServerVersion [" + part.getCurrentServerVersion()
					+ "] are required and must be valid.");
		}
	}

	private void folioValidationEntitlement(Folio folio)
	{
		folioValidationGeneral(folio);

		// A free folio passes without an entitlement type; a paid folio needs one.
		if (Strings.isNullOrEmpty(folio.getEntitlementType()) && !folio.isFree())
		{
			throw new IllegalArgumentException("an entitled folio is required");
		}
	}

	private String getFolioPathPart(Folio folio)
	{
		// A null subpath counts as empty. Subpath "/s" with id "f9" gives "/s/issues/f9".
		return (folio.getSubpath() != null ? folio.getSubpath() : "") + "/issues/" + folio.getId();
	}

	private String getPartPathPart(FolioPart<?> part)
	{
		return getFolioPathPart(part.getFolio()) + "/articles/" + part.getServerId();
	}

	private String getDomainPath(boolean forcePublisherDomain)
	{
		// true selects the origin endpoint, used for verification, completion, ticket renewal and
		// sign-in. false selects the edge endpoint, used for the catalog, previews, parts,
		// metadata and manifest.
		return forcePublisherDomain ? _settingsService.getString("Endpoints/FulfillmentOrigin") : _settingsService.getString("Endpoints/FulfillmentEdge");
	}

	public static class GetFoliosResponse
	{
		/**
		 * Stays 0 when getFolios returns early with ticketIsExpired set.
		 */
		public int responseCode;
		public String lastModified;
		public boolean ticketIsExpired = false;
		public List<FolioDescriptor> descriptors;
	}

	private String getStreamAsString(InputStream errorStream)
	{
		if (errorStream == null)
		{
			return "";
		}
		Scanner s = new Scanner(errorStream, "UTF-8");
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token. An empty stream gives "".
		s.useDelimiter("\\A");
		String ret = s.hasNext() ? s.next() : "";
		s.close();
		return ret;
	}

	@Override
	public boolean isAuthenticated() {
		// True for any non-empty ticket in memory or preferences; the ticket is not checked with
		// the server.
		return !Strings.isNullOrEmpty(getTicket());
	}

	@Override
	public void logout() {
		// setTicket(null) also stamps the time and clears the stored ticket before listeners are
		// told false.
		setTicket(null);
		setUsername(null);
		setPassword(null);

		_authenticationChangedSignal.dispatch(false);
	}

	@Override
	public boolean authenticate(String email, String password) throws Exception
	{
		HttpURLConnection connection = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		boolean success = true;
		params.add(new BasicNameValuePair(EMAIL_PARAM, email));
		params.add(new BasicNameValuePair(PASSWORD_PARAM, password));
		try
		{
			String path = getDomainPath(true) + "/signInWithCredentials";
			try {
				connection = _httpUtils.createConnection(path, createQueryParams(params));
			} catch (Exception e) {
				DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
				throw new EntitlementException(
						EntitlementException.UNKNOWN_ERROR,
						e.getMessage(),
						e,
						true);
			}
			if (connection != null)
			{
				try {
					connection.connect();
				} catch (Exception e) {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
					throw new EntitlementException(
							EntitlementException.UNKNOWN_ERROR,
							e.getMessage(),
							e,
							true);
				}
			}
			// Any non-success status, 401 included, throws here, unlike renewTicket, which treats
			// 401 as a plain false.
			if (!HttpUtils.isHttpSuccessful(connection.getResponseCode()))
			{
				throw new EntitlementException(
						EntitlementException.UNKNOWN_ERROR,
						"HTTP response code is NOT OK:"
								+ connection.getResponseCode(), true);
			}
			String ticket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
			if (Strings.isNullOrEmpty(ticket))
			{
				success = false;
			}
			else
			{
				setTicket(ticket);
				setUsername(email);
				setPassword(password);
				_authenticationChangedSignal.dispatch(true);
			}
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return success;
	}


	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}

	/**
	 * Signs in again with the stored credentials; every exception is logged and turned into false.
	 */
	protected boolean authenticate()
	{
		boolean success = false;
		try
		{
			success = authenticate(getUsername(), getPassword());
		}
		catch (Exception e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}

		return success;
	}

	/**
	 * The timestamp is updated even when the ticket is cleared to null.
	 */
	protected synchronized void setTicket(String ticket) {
		_ticket = ticket;
		_ticketTimestamp = _timeUtils.currentTimeMillis();
		putDistributionPrefs(DISTRIBUTION_TICKET, _ticket);
	}

	protected synchronized String getTicket() {
		// While preferences hold no ticket, every call reads preferences again.
		if (_ticket == null)
		{
			_ticket = getDistributionPrefs(DISTRIBUTION_TICKET);
		}
		return _ticket;
	}

	protected void setUsername(String username) {
		_username = username;
		putDistributionPrefs(DISTRIBUTION_USERNAME, _username);
	}

	protected String getUsername() {
		if (_username == null)
		{
			_username = getDistributionPrefs(DISTRIBUTION_USERNAME);
		}
		return _username;
	}

	protected void setPassword(String password) {
		_password = password;
		// The password is persisted in the same preferences file as the ticket.
		putDistributionPrefs(DISTRIBUTION_PASSWORD, password);
	}

	protected String getPassword() {
		if (_password == null)
		{
			_password = getDistributionPrefs(DISTRIBUTION_PASSWORD);
		}
		return _password;
	}

	private void putDistributionPrefs(String key, String value)
	{
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(DISTRIBUTION_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// apply writes in the background. Readers still see the new value at once because getters
		// return the cached field first. Android treats a null value in putString as removing the
		// key.
		editor.apply();
	}

	private String getDistributionPrefs(String key)
	{
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(DISTRIBUTION_PREFS, Context.MODE_PRIVATE);

		// Returns null when the key has never been written.
		return prefs.getString(key, null);
	}

	private void addTicketParameter(List<NameValuePair> queryParams)
	{
		// No ticket is sent outside content-viewer mode or when no ticket exists, and this method
		// never renews one.
		if (_settingsService.isAdobeContentViewer() && isAuthenticated())
		{
			queryParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
		}
	}

	/**
	 * Determine if the ticket has reached its max lifetime and renew it and if
	 * request fails then login with credentials and get a new ticket. By doing
	 * this the end-user will not have to re-authenticate every single time but
	 * only ones in a while.
	 *
	 * @return true if renew succeeded or no renew was necessary, false if the request failed and
	 * we have to log in with credentials to get a new ticket.
	 */
	protected boolean renewTicketIfNecessary()
	{
		boolean success = true;
		// Renews only a ticket held in content-viewer mode that is older than 300000 ms. With a
		// ticket set at time T, a call at T+300001 renews, but one at T+300000 does not. In every
		// other case, true is returned without a request.
		if (_settingsService.isAdobeContentViewer() && isAuthenticated()
				&& _timeUtils.currentTimeMillis() - _ticketTimestamp > TICKET_RENEW_INTERVAL)
		{
			try {
				success = renewTicket();
			} catch (EntitlementException e) {
				// An EntitlementException leaves success true, so getFolios continues with the
				// current ticket instead of signing in again.
				DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, %s", e.getMessage());
			} catch (DistributionParserException e) {
				DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, ticket is expired");
				// A parse failure is treated as an expired ticket; returning false makes getFolios
				// fall back to sign-in with stored credentials.
				success = false;
			}
		}
		return success;
	}
}
