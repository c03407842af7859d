/*
 * Signs the user out and then brings the library's folio entitlement data in line with the
 * signed-out state. When the content-viewer setting is on, it cancels folio downloads and removes
 * every folio that is not installed. Otherwise it collects paid folios that have a product id and
 * cancels their active downloads. When online, it refetches entitlements: a collected folio with a
 * matching entitlement takes that entitlement's type and subscriber fields, and every other
 * collected folio has them blanked. When offline, or when the fetch throws EntitlementException,
 * only folios whose entitlement type is "integrator" are blanked, and changes are saved through
 * the library model.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.entitlement.Entitlement;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.entitlement.exceptions.EntitlementException;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.vo.FolioDescriptor;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Runs as an Operation that yields no value; all of its effects land on the injected services and
 * the library model.
 */
public class SignOut extends Operation<Void> {

	protected SignOut() {
		super(true);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		// Reads the injected library model, so this must run after field injection; the field is
		// still null inside the constructor.
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		boolean modified = false;

		// Logout comes before any branch, so the content-viewer path signs the user out as well.
		_authenticationProvider.logout();

		if (_settingsService.isAdobeContentViewer()) {
			doWorkForAdobeContentViewer();
			return;
		}

		// Keyed by product id; if two paid folios share a product id, only the last one seen stays
		// in the map and gets updated.
		Map<String, Folio> integratorFolios = new HashMap<String, Folio>();
		for (Folio folio : _libraryModel.getFolios().values()) {
			// Store integrator folios for later entitlement check.
			if (!folio.isFree() && !Strings.isNullOrEmpty(folio.getProductId())) {
				integratorFolios.put(folio.getProductId(), folio);

				// Only downloads of paid folios with a product id and a non-null entitlement type
				// are cancelled; free folios keep downloading.
				if (folio.isDownloading() && (folio.getEntitlementType() != null)) {
					Operation<?> stateChangingOperation = folio.getCurrentStateChangingOperation();
					if ((stateChangingOperation != null) && (stateChangingOperation instanceof BaseFolioDownload)) {
						// Since we are signing out, we should cancel any active download for integrator folio
						stateChangingOperation.cancel();
					}
				}
			}
		}

		if (_networkUtils.isOnline()) {
			boolean isEntitlementChanged = false;

			try {
				List<Entitlement> entitlements = _entitlementService.getEntitlements();

				// A null list changes nothing and leaves modified false.
				if (entitlements != null) {
					for (Entitlement entitlement : entitlements) {
						Folio ent = integratorFolios.get(entitlement.productId);

						if (ent != null) {
							FolioDescriptor newDescriptors = new FolioDescriptor();
							newDescriptors.id = ent.getId();
							// nullToEmpty keeps every descriptor field non-null, so a missing
							// entitlement value becomes "".
							newDescriptors.entitlementType = Strings.nullToEmpty(entitlement.type);
							newDescriptors.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
							newDescriptors.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

							// updateWith is placed before the || so it runs for every folio even
							// after an earlier one has already reported a change.
							isEntitlementChanged = ent.updateWith(_key, newDescriptors) || isEntitlementChanged;
							// Removing matched entries leaves only unmatched folios in the map.
							// Example: paid folios with product ids p1 and p2 and one entitlement
							// for p1 mean p1 takes the entitlement values and p2 is blanked in the
							// next loop.
							integratorFolios.remove(entitlement.productId);
						} else {
							DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s" +
								     "could not complete because the folio could not be found.", entitlement.productId);
						}
					}

					// Folios that no fetched entitlement covered lose their entitlement type and
					// subscriber data.
					for (Folio ent : integratorFolios.values()) {
						FolioDescriptor newDescriptors = new FolioDescriptor();
						newDescriptors.id = ent.getId();
						newDescriptors.entitlementType = "";
						newDescriptors.subscriberId = "";
						newDescriptors.subscriberType = "";

						isEntitlementChanged = ent.updateWith(_key, newDescriptors) || isEntitlementChanged;
					}

					if (isEntitlementChanged) {
						_libraryModel.persist();
					}

					modified = isEntitlementChanged;
				}
			} catch (EntitlementException e) {
				DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");

				// The clear call comes first in the || so it always runs, whatever
				// isEntitlementChanged already holds.
				if (clearIntegratorEntitlements(integratorFolios) || isEntitlementChanged) {
					modified = true;
				}
			}
		} else {
			// Offline, the entitlements cannot be checked, so only folios whose entitlement type
			// is "integrator" are cleared.
			if (clearIntegratorEntitlements(integratorFolios)) {
				modified = true;
			}
		}

		if (modified) {
			_libraryModel.persist();
		}
	}

	/**
	 * Cancels any BaseFolioDownload on every folio (instanceof is false for a null operation) and
	 * collects the folios that are not installed. Those folios are removed from the model and the
	 * model is persisted before each removed folio is unpersisted.
	 */
	private void doWorkForAdobeContentViewer() throws Throwable {
		List<Folio> folios = new ArrayList<Folio>();
		for (Folio folio : _libraryModel.getFolios().values()) {
			Operation<?> stateChangingOperation = folio.getCurrentStateChangingOperation();
			if (stateChangingOperation instanceof BaseFolioDownload) {
				stateChangingOperation.cancel();
			}

			if (!folio.isInstalled()) {
				folios.add(folio);
			}
		}
		// With nothing to remove, neither persist nor unpersist is called.
		if (folios.size() > 0) {
			_libraryModel.removeFolios(_key, folios);
			_libraryModel.persist();

			for (Folio folio : folios) {
				folio.unpersist();
			}
		}
	}

	/**
	 * Clear all entitlements pointing to an Integrator folio.
	 * @param integratorFolios All the DPS integrator folios in the library.
	 * @return True if at least one folio's entitlements has been modified.
	 */
	private boolean clearIntegratorEntitlements(Map<String, Folio> integratorFolios) {
		boolean isEntitlementChanged = false;

		for (Folio ent : integratorFolios.values()) {
			// Putting the literal first makes a null entitlement type count as not "integrator"
			// instead of throwing.
			if ("integrator".equals(ent.getEntitlementType())) {
				FolioDescriptor newDescriptors = new FolioDescriptor();
				newDescriptors.id = ent.getId();
				newDescriptors.entitlementType = "";
				newDescriptors.subscriberId = "";
				newDescriptors.subscriberType = "";

				// The call comes before the || so every matching folio is cleared, not just the
				// first one that changes.
				isEntitlementChanged = ent.updateWith(_key, newDescriptors) || isEntitlementChanged;
			}
		}

		return isEntitlementChanged;
	}

	/**
	 * Filled by the injection adapter after construction, so none of these fields can be used in
	 * the constructor.
	 */
	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	PersistenceManager _persistenceManager;

	@Inject
	SettingsService _settingsService;
}
