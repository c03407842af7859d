/*
 * Runs one cancelable library refresh. It fetches the folio list from the distribution service,
 * reconciles it with the folios already in the LibraryModel and, unless a settings check skips it,
 * applies store receipts, entitlement-service results and store prices to the non-free folios,
 * then persists the model once if anything changed. doWork drives the phases in order and calls
 * checkForInterruption between them, so cancellation stops work at phase boundaries. Two working
 * collections are shared by the helpers for one run: _pendingRemovals starts as a copy of every
 * known folio and shrinks as the server list names them, and _pendingNonFreeUpdates groups
 * descriptors by product id until entitlement and price are applied. A distribution failure is
 * recorded, may be shown in a dialog, and is rethrown only at the end, so cached folios are still
 * processed.
 */
package com.calviza.filliboyakatalog.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.distribution.DistributionService;
import com.calviza.filliboyakatalog.entitlement.Entitlement;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.entitlement.exceptions.EntitlementException;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.operation.exceptions.DistributionException;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.FolioFactory;
import com.calviza.filliboyakatalog.model.Subscription;
import com.calviza.filliboyakatalog.model.vo.FolioDescriptor;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.purchasing.Product;
import com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory;
import com.calviza.filliboyakatalog.purchasing.Receipt;
import com.calviza.filliboyakatalog.utils.HttpUtils;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Operation<Void> because doWork yields no value; its outcome is the changed model or a thrown
 * exception.
 */
public class LibraryUpdate extends Operation<Void> {

    /**
     * These six fields are package-visible so LibraryUpdate$$InjectAdapter can assign them.
     */
    @Inject SettingsService _settingsService;

    @Inject DistributionService _distributionService;

    @Inject PersistenceManager _persistenceManager;

    @Inject EntitlementService _entitlementService;

    @Inject FolioFactory _folioFactory;

    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    /**
     * Shallow copy of the model's folios keyed by id, rebuilt at the start of each doWork. Entries
     * the server list still names are removed, so whatever remains after processLatestFolioList is
     * a folio the server no longer lists.
     */
    Map<String, Folio> _pendingRemovals = null;
    /**
     * Non-free descriptors keyed by product id; one product id can map to several folios. Every
     * descriptor is meant to leave this map once its price has been applied in step 4.
     */
    Multimap<String, FolioDescriptor> _pendingNonFreeUpdates = null;

    private LibraryModel _libraryModel;

    public LibraryUpdate(LibraryModel libraryModel) {
        super(true);

        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    /**
     * Model mutations in the helpers all pass _key, which is inherited from Operation.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();

        this.setOwner(_libraryModel);
    }

    /**
     * The order matters: list reconciliation runs first, so new folios are already in the model
     * when receipts look them up by id. Receipts then run before entitlements, and prices come
     * last.
     */
    @Override
    public void doWork() throws Throwable {
        // Cloned so removals during reconciliation do not alter the model's own map.
        _pendingRemovals = _libraryModel.getFolios().clone();
        _pendingNonFreeUpdates = HashMultimap.create();

        DistributionException distributionException = null;
        DistributionService.GetFoliosResponse response = null;

        // 1. Update folio list
        if (!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated()) {
            // Passes the stored last-modified date, so the server can answer 304 when nothing
            // changed. This whole call is skipped when the settings check is true and distribution
            // is not authenticated; response then stays null and the else branch below handles the
            // cached folios.
            response = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(),
                    _settingsService.getSupportedRenditionsAsServerString());
            try {
                // The exception is kept rather than thrown, so entitlement and price work still
                // runs on cached folios; it is rethrown at the very end.
                checkResponse(response);
            }
            catch (DistributionException ex) {
                distributionException = ex;
                handleException(ex, response);
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        boolean libraryUpdated = false; // Used to determine whether to persist before returning.

        // False when no request was made, on a 304, or on any failure code; all of these take the
        // else branch.
        boolean isLibraryListUpdateSuccessful = (response != null && HttpUtils.isHttpSuccessful(response.responseCode));
        if (isLibraryListUpdateSuccessful) {
            libraryUpdated = processLatestFolioList(response);
        } else {
            // When equal to 304, folios may still be unavailable.
            if (response != null && response.responseCode == 304) {
                // On a 304 nothing has been taken out of _pendingRemovals, so every folio is a
                // candidate for the unavailable check.
                libraryUpdated = removeUnavailableFolios();
            }

            //add all the non-free folio descriptors into pendingNonFreeUpdates for updating entitlement and price
            for (Folio folio :_libraryModel.getFolios().values()) {
                // With no fresh list, each non-free folio that has a product id gets a descriptor
                // carrying only its id, so later steps refresh its entitlement and price.
                if (!folio.isFree() && !Strings.isNullOrEmpty(folio.getProductId())) {
                    FolioDescriptor descriptor = new FolioDescriptor();
                    descriptor.id = folio.getId();

                    _pendingNonFreeUpdates.put(folio.getProductId(), descriptor);
                }

                // Checked on each folio, so a large library can be cancelled partway through the
                // loop.
                this.checkForInterruption();
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // Steps 2 to 4 run only when the settings check is false. The receipt helper sits on the
        // left of the ||, so it always runs even when libraryUpdated is already true.
        if (!_settingsService.isAdobeContentViewer()) {
            // 2. Update subscription list and single-folio entitlements
            if (updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() || libraryUpdated) {
                libraryUpdated = true;
            } else {
                libraryUpdated = false;
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();

            // Entitlement and price lookups are skipped entirely when no non-free folio is
            // pending.
            if (_pendingNonFreeUpdates.size() > 0) {
                // 3. Update entitlements from the entitlement service
                updatePendingFolioDescriptorsWithEntitlements();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();
            }

            // Step 3 never removes entries, so this condition matches the previous one.
            if (_pendingNonFreeUpdates.size() > 0) {
                // 4. Update price
                List<Product> products = getProducts();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                if (products != null) {
                    // Example: product "p1" priced "1.99" with folios A and B pending gives both
                    // descriptors "1.99" and applies them, then removes the whole "p1" key.
                    for (Product product : products) {
                        String productId = product.id;
                        // get returns a live view of the map; removeAll runs only after this inner
                        // loop, so the view is not changed while it is being iterated.
                        for (FolioDescriptor descriptor : _pendingNonFreeUpdates.get(productId)) {
                            updatePrice(descriptor, product.price);
                            applyDescriptorForNonFreeFolio(descriptor);
                        }
                        // Remove all folios with given productId
                        _pendingNonFreeUpdates.removeAll(productId);
                    }

                    // Descriptors whose product the store did not return get an empty price and
                    // are applied, then removed, which leaves the map empty.
                    Iterator<FolioDescriptor> descriptorItr = _pendingNonFreeUpdates.values().iterator();
                    while (descriptorItr.hasNext()) {
                        FolioDescriptor descriptor = descriptorItr.next();
                        updatePrice(descriptor, null);
                        applyDescriptorForNonFreeFolio(descriptor);
                        descriptorItr.remove();
                    }
                } else {
                    // When no products were retrieved, update descriptors on the remaining non-free folios
                    Iterator<FolioDescriptor> remainingDescriptorItr = _pendingNonFreeUpdates.values().iterator();
                    // With no products, each descriptor keeps whatever price it already has. Only
                    // descriptors whose folio exists are removed, so any left over trigger the
                    // error log below.
                    while (remainingDescriptorItr.hasNext()) {
                        FolioDescriptor remainingDescriptor = remainingDescriptorItr.next();
                        if (applyDescriptorForNonFreeFolio(remainingDescriptor)) {
                            remainingDescriptorItr.remove();
                        }
                    }
                }

                // Set as soon as this step runs, whether or not any folio was found.
                libraryUpdated = true;
            }

            if (_pendingNonFreeUpdates.size() > 0) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "expected to have processed all pending updates, but apparently %d still exists.",
                        _pendingNonFreeUpdates.size());
            }
        }

        if (libraryUpdated) {
            // A single persist covers every step, and is skipped when nothing changed.
            _libraryModel.persist();
        }

        // Cleared only on normal completion; if an earlier step throws, the next doWork replaces
        // these values.
        _pendingRemovals = null;
        _pendingNonFreeUpdates = null;

        if (distributionException != null) {
            // Thrown after persisting, so callers still see the distribution failure even though
            // cached data was refreshed.
            throw distributionException;
        }
    }

    /**
     * Unpersists all folios that are marked as unavailable, removes them from the library model.
     *
     * @return boolean - indicates whether or not model state has changed and requires persistence.
     */
    private boolean removeUnavailableFolios() throws SQLException {
        // A folio counts as unavailable when it is not viewable and its current server version is
        // -1, which the code treats as having no package URL.
        List<Folio> unavailableFolios = new ArrayList<Folio>();
        for (Folio folio : _pendingRemovals.values()) {
            boolean hasNoPackageUrl = folio.getCurrentServerVersion() == -1;
            if (!folio.isViewable() && hasNoPackageUrl) {
                unavailableFolios.add(folio);
            }
        }

        boolean modelChanged = false;
        if (unavailableFolios.size() > 0) {
            // Folios are removed from the model before each one is unpersisted; the method returns
            // true whenever at least one was removed.
            _libraryModel.removeFolios(_key, unavailableFolios);
            for (Folio folio: unavailableFolios) {
                folio.unpersist();
            }

            modelChanged = true;
        }

        return modelChanged;
    }

    /**
     * Processes the given response from the server.
     * @return Returns whether or not persistence of the library is required.
     */
    private boolean processLatestFolioList(DistributionService.GetFoliosResponse response) throws SQLException {
        boolean libraryUpdated = false;

        List<Folio> addedFolios = new ArrayList<Folio>();
        List<Folio> removedFolios = new ArrayList<Folio>();

        for (FolioDescriptor descriptor : response.descriptors) {

            // If the server lists the same id twice, the second lookup misses, because
            // processUpdatedFolioDetails already removed it, and that entry is created as a new
            // folio.
            Folio folio = _pendingRemovals.get(descriptor.id);
            if (folio == null) {
                // New folio
                folio = _folioFactory.createFolio(descriptor);
                addedFolios.add(folio);

                if (!descriptor.isFree && !Strings.isNullOrEmpty(descriptor.productId)) {
                    _pendingNonFreeUpdates.put(descriptor.productId, descriptor);
                }
            } else {
                // Update folio
                libraryUpdated |= processUpdatedFolioDetails(descriptor, folio);
            }
        }

        // If folio is not viewable, then unpersist it.
        // Otherwise, mark for deletion, which means the content will remain on the device as long as it
        // is available offline, but it no longer displays in the library view
        for (Folio pendingRemovalFolio : _pendingRemovals.values()) {
            // Anything still in _pendingRemovals at this point is missing from the server list.
            if (pendingRemovalFolio.isViewable()) {
                // Marking for deletion does not set libraryUpdated on its own.
                pendingRemovalFolio.markForDeletion(_key);
            } else {
                removedFolios.add(pendingRemovalFolio);
            }
        }

        if (addedFolios.size() > 0) {
            _libraryModel.addFolios(_key, addedFolios);
            libraryUpdated = true;
        }

        if (removedFolios.size() > 0) {
            _libraryModel.removeFolios(_key, removedFolios);
            for (Folio folio : removedFolios) {
                folio.unpersist();
            }
            libraryUpdated = true;
        }

        // Update last modified date
        _libraryModel.setServerLastModifiedDate(_key, response.lastModified);
        
        // The last-modified date is always stored, but storing it alone does not make this return
        // true.
        return libraryUpdated;
    }

    /**
     * Update Folio Descriptor details
     * @param descriptor FolioDescriptor
     * @param folio Folio
     * @return Whether or not folio details were updated
     */
    private boolean processUpdatedFolioDetails(FolioDescriptor descriptor, Folio folio) {
        boolean libraryUpdated = false;

        // Folio was paid but is now free
        if (!folio.isFree() && descriptor.isFree) {
            // A folio that became free fails the still-paid check below, so it goes straight to
            // updateWith with this cleared price.
            descriptor.price = "";
        }

        // Removing the id records that the server still lists this folio, so it is not treated as
        // a removal afterwards.
        _pendingRemovals.remove(descriptor.id);

        // add the Folio Descriptor to the pending list if the folio is still not free
        if (!folio.isFree() && !descriptor.isFree && !Strings.isNullOrEmpty(folio.getProductId()) && !Strings.isNullOrEmpty(descriptor.productId)) {
            // Still-paid folios are not updated here; step 4 applies them once entitlement and
            // price are added, which is why this path returns false.
            _pendingNonFreeUpdates.put(descriptor.productId, descriptor);
            // else update the Folio Descriptor details directly
        } else if (folio.updateWith(_key, descriptor)) {
            // Folios that are free, or that lack a product id on either side, are updated right
            // away, and only a real change reported by updateWith counts.
            libraryUpdated = true;
        }

        return libraryUpdated;
    }

    /**
     * Queries the purchasing store for products for the productIds that have been queried.
     *
     * @return Returns a list of products for each id. May return null.
     */
    private List<Product> getProducts() {
        List<Product> products = null;
        try {
            // When no purchasing service exists this returns null, and step 4 keeps each
            // descriptor's existing price.
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                // Each pending product id is queried once, however many folios share it.
                products = _purchasingServiceFactory.getPurchasingService().getProducts(
                        new ArrayList<String>(_pendingNonFreeUpdates.keySet()));
            }
        }
        catch (InterruptedException e) {
            // An interruption is logged and null is returned.
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve " +
                    "products from purchasing store.");
        }
        return products;
    }

    /**
     * Queries the entitlement service for entitlements, and attempts to update them with info.
     */
    private void updatePendingFolioDescriptorsWithEntitlements() {
        // The copy is taken first. Every descriptor an entitlement touches is removed from it, and
        // whatever remains afterwards is treated as not entitled.
        Multimap<String, FolioDescriptor> originalUnupdatedDescriptors = HashMultimap.create(_pendingNonFreeUpdates);
        // Attempt to update folios with entitlements for given IDs.
        List<Entitlement> entitlements = null;
        try {
            // If this fails, entitlements stays null and no descriptor is set or cleared.
            entitlements = _entitlementService.getEntitlements();
        }
        catch (EntitlementException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
        }

        if (entitlements != null) {
            for (Entitlement entitlement : entitlements) {
                Collection<FolioDescriptor> descriptors = _pendingNonFreeUpdates.get(entitlement.productId);

                for (FolioDescriptor descriptor : descriptors) {
                    // Null entitlement fields are stored as empty strings.
                    descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                    originalUnupdatedDescriptors.remove(entitlement.productId, descriptor);
                }

                if (descriptors.isEmpty()) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our " +
                                    "non-free list.", entitlement.productId);
                }
            }

            // Clears the entitlement fields of every unmatched descriptor, including any marked
            // "receipt" in step 2.
            for (FolioDescriptor notEntitledDescriptor : originalUnupdatedDescriptors.values()) {
                notEntitledDescriptor.entitlementType = "";
                notEntitledDescriptor.subscriberId = "";
                notEntitledDescriptor.subscriberType = "";
            }
        }
    }

    /**
     * Queries the receipt service for receipts, updates folios that can be entitled with that info,
     * generates subscriptions and updates subscription list.
     *
     * @return boolean -- indicates whether or not the library requires to be persisted.
     */
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
        boolean libraryUpdated = false;
        List<Receipt> receipts = null;
        // Each subscription matched by a subscription receipt is removed from this copy; the rest
        // are removed from the model at the end.
        Map<Subscription.SubscriptionHashKey, Subscription> originalUnused = _libraryModel.getSubscriptions().clone();

        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                // Receipts stay null when no purchasing service exists or the call is interrupted.
                // Then no receipt is processed, every existing subscription counts as unused, and
                // all of them are removed below.
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
        }
        catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve " +
                    "receipts from purchasing store.");
        }

        if (receipts != null) {
            for (Receipt receipt : receipts) {
                if (receipt.type == Product.Type.SINGLE) {

                    // update the entitlements of the folios from the Receipt
                    Collection<FolioDescriptor> descriptors = _pendingNonFreeUpdates.get(receipt.productId);

                    // New folios were added to the model in step 1 and the other descriptors came
                    // from folios already in it, so the lookup by id inside finds each folio.
                    for (FolioDescriptor descriptor : descriptors) {
                        // Only update if entitlement has NOT already been set
                        if (Strings.isNullOrEmpty(_libraryModel.getFolios().get(descriptor.id).getEntitlementType())) {
                            // Attempt to set the entitlement
                            try {
                                // A successful registration marks the descriptor as entitled by
                                // receipt.
                                _entitlementService.registerReceipt(descriptor.id, receipt);
                                descriptor.entitlementType = "receipt";
                            } catch (Exception ex) {
                                // Error codes 100, 103 and 25 leave the folio unentitled;
                                // any other failure still marks it entitled.
                                if ((ex instanceof ViewerException) &&
                                        (((ViewerException) ex).getErrorCode() == 100 || ((ViewerException) ex).getErrorCode() == 103 ||
                                                ((ViewerException) ex).getErrorCode() == 25)) {

                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Receipt validation for %s failed. Folio not marked entitled.", descriptor.productId);
                                } else {
                                    descriptor.entitlementType = "receipt";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Receipt validation for %s failed. Folio marked entitled anyway.", descriptor.productId);
                                }
                            }
                        }
                    }

                    if (descriptors.isEmpty()) {
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable " +
                                "in our non-free list.", receipt.productId);
                    }
                } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                    // update the subscriptions to the library model from the Receipts
                    Subscription subscription = _folioFactory.createSubscription(receipt);

                    // Subscriptions are matched by hash key. A new one is added only after its
                    // receipt registers, while a known one is updated from the receipt.
                    if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                        try {
                            // Attempt to set the entitlement
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                            libraryUpdated = true;
                        } catch (Exception ex) {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                        }
                    } else {
                        libraryUpdated |= _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt);
                    }

                    // Removed in both branches, so a subscription that has a receipt is never
                    // treated as unused, even if its registration failed.
                    originalUnused.remove(subscription.getHashKey());
                }
            }
        }

        // These removals do not set libraryUpdated, so on their own they do not trigger a persist.
        if (originalUnused.size() > 0) {
            ArrayList<Subscription> unusedSubscriptions = new ArrayList<Subscription>(originalUnused.values());
            _libraryModel.removeSubscriptions(_key, unusedSubscriptions);

            for (Subscription removedSubscription : unusedSubscriptions) {
                removedSubscription.unpersist();
            }
        }

        return libraryUpdated;
    }

    /**
     * Updates an existing model, and marks that it has been updated.
     *
     * @param folioUpdate FolioDescriptor for the Folio to be updated
     * @return Returns if the library was modified by this operation.
     */
    private boolean applyDescriptorForNonFreeFolio(FolioDescriptor folioUpdate) {
        boolean libraryWasModified = false;
        // Returns true whenever the folio exists, whether or not updateWith changed anything.
        Folio folio = _libraryModel.getFolios().get(folioUpdate.id);

        if (folio != null) {
            folio.updateWith(_key, folioUpdate);
            libraryWasModified = true;
        } else {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because " +
                    "the folio cannot " + "be found.", folioUpdate.id);
        }
        return libraryWasModified;
    }

    /**
     * Checks the response and throws DistributionExceptions when needed to indicate to the calling method
     * that something went wrong.
     *
     * @param response The GetFoliosResponse to check. May be null.
     * @throws DistributionException when the ticket has expired, the response is null or the response code is bad
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        // Ticket expiry
        if (response != null && response.ticketIsExpired) {
            // The expired ticket is checked first, so it takes precedence over the other errors.
            throw new DistributionException(DistributionException.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }

        // Null response
        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            // A descriptor list is required only when the response code counts as successful.
            throw new DistributionException(DistributionException.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        }

        // Failed response code
        if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304) {
            // 304 is exempt because it means the list is unchanged; the actual response code is
            // carried in the exception.
            throw new DistributionException(DistributionException.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    /**
     * Shows the exception to the user if the library model is empty (ie. the user cannot look at
     * something that is already downloaded) or if the ticket has expired.
     *
     * @param ex            The DistributionException that was thrown by lower layers
     * @param response      The GetFoliosResponse that is associated with this error (if any). May be null.
     */
    private void handleException(final DistributionException ex, DistributionService.GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex, "Unable to check response code after attempting to get folios from " +
                "distribution server. Response: %s", response);

        // Only show the error dialog when there are no folios (no offline content to show the user)
        // or when the ticket has expired.
        if ((_libraryModel.getFolios().isEmpty() || ex.getErrorCode() == DistributionException.INVALID_TICKET)) {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null) {
                // AlertDialog has to be built and shown on the UI thread, so the work is posted
                // there with the activity captured at this moment.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = ex.getUserFacingErrorMessage();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity);
                        dialogBuilder.setMessage(message);
                        // A null listener means the button only dismisses the dialog.
                        dialogBuilder.setNegativeButton(R.string.ok, null);
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    }
                });
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Updates the FolioDescriptor with the price
     * 
     * @param folioUpdate The FolioDescriptor to update
     * @param price The price of the folio (if any)
     */
    private void updatePrice(FolioDescriptor folioUpdate, String price) {
        // A null or empty price is stored as an empty string, so the price is never left null.
        if (!Strings.isNullOrEmpty(price))
            folioUpdate.price = price;
        else folioUpdate.price = "";
    }

}
