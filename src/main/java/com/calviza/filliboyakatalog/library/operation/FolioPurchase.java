/*
 * Buys a single folio from the app store and grants entitlement from the store receipt. doWork
 * tracks the start and asks the factory's purchasing service to buy the folio's product id on the
 * given activity. It accepts only OK or ITEM_ALREADY_OWNED, and for an owned item it looks the
 * receipt up with getReceipts. It then registers the receipt and marks the folio entitled with
 * type "receipt". The @Inject fields are filled by FolioPurchase$$InjectAdapter, so doWork depends
 * on injection having run first. Failures end in PurchasingException, some after an alert on the
 * activity's UI thread.
 */
package com.calviza.filliboyakatalog.library.operation;

import android.app.AlertDialog;

import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;
import com.calviza.filliboyakatalog.analytics.PurchaseType;
import com.calviza.filliboyakatalog.analytics.TrackEventType;
import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.library.operation.exceptions.PurchasingException;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.vo.FolioDescriptor;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.purchasing.PurchasingActivity;
import com.calviza.filliboyakatalog.purchasing.PurchasingService;
import com.calviza.filliboyakatalog.purchasing.PurchasingServiceFactory;
import com.calviza.filliboyakatalog.purchasing.Receipt;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.util.List;

import javax.inject.Inject;

/**
 * Operation which purchases a folio and registers the purchase receipt. Updates the entitlement type of the
 * folio.
 */
public class FolioPurchase extends Operation<Void> {

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    TrackerService _trackerService;

    /**
     * Folio being bought; its product id is the store key, and it is updated in place once
     * entitled.
     */
    private Folio _folio;
    /**
     * Passed to the store's purchase call and used as the host for alert dialogs.
     */
    private PurchasingActivity _activity;

    protected FolioPurchase(Folio folio, PurchasingActivity requester) {
        super(true);
        _folio = folio;
        _activity = requester;
    }

    @Override
    public void postConstruct() {
        // The base setup runs first, then the folio is made this operation's owner.
        super.postConstruct();
        setOwner(_folio);
    }

    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    @Override
    protected void doWork() throws Throwable {

        // get the product id for issue purchases
        String productId = _folio.getProductId();

        // track that a purchase has started
        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId,
                _folio.getId(), _folio.getIssueId(), _folio.getPrice());

        // purchase the item from the app store
        if (_purchasingServiceFactory.getPurchasingService() == null)
            throw new PurchasingException(null);

        // The activity is passed so the store can show its purchase UI; a null response is handled
        // like a missing service.
        PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService()
                .purchase(_activity, productId, "");

        if (response == null)
            throw new PurchasingException(null);

        // check for error or cancellation
        if (response.response != PurchasingService.Response.ITEM_ALREADY_OWNED &&
                response.response != PurchasingService.Response.OK) {
            // Only BILLING_UNAVAILABLE shows an alert; any other non-OK response, such as a
            // cancellation, fails silently with the response name in the exception message.
            if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
                alert(R.string.alert_billing_unavailable);

            throw new PurchasingException("Response: " + response.response);
        }

        // Only a fresh OK is tracked as a completed purchase; an item that is already owned is not
        // counted again.
        if (response.response == PurchasingService.Response.OK)
            // track that a purchase has been successfully completed
            _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId,
                    _folio.getId(), _folio.getIssueId(), _folio.getPrice());
        else if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {

            // if the folio is already owned, the receipt has to be looked up through getReceipts
            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
            // Stays null if the lookup is interrupted, which leads to the no-receipt failure
            // below.
            List<Receipt> receipts = null;
            try {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }

            if (receipts != null) {
                for (Receipt r : receipts) {
                    // The first receipt whose productId matches is used, and the loop stops there.
                    if (productId.equals(r.productId)) {
                        response.receipt = r;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
                        break;
                    }
                }
            }

            // With no receipt there is nothing to register, so the flow fails here and the folio
            // is not marked entitled.
            if (response.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
                alert(R.string.alert_no_receipt);
                throw new PurchasingException("Response: " + response.response);
            }
        }

        // register the receipt with the entitlement service
        try{
            // For OK this is the receipt the store returned; for ITEM_ALREADY_OWNED it is the one
            // found by the lookup above.
            _entitlementService.registerReceipt(_folio.getId(), response.receipt);

            // set the entitlement for the folio record based on the receipt
            setEntitled();
        }catch(Exception e){

            // Error codes 100, 103 and 25 (logged as INVALID_PURCHASE, PUBLICATION_CONFIGURATION
            // and NOT_FOUND) leave the folio unentitled: each one logs, alerts and throws
            // PurchasingException.
            if(e instanceof ViewerException && ((ViewerException)e).getErrorCode() == 100) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported INVALID_PURCHASE. Folio not entitled.");
                alert(R.string.alert_invalid_purchase);
                throw new PurchasingException(null);
            } else if(e instanceof ViewerException && ((ViewerException)e).getErrorCode() == 103) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported PUBLICATION_CONFIGURATION. Folio not entitled.");
                alert(R.string.alert_missing_shared_secret);
                throw new PurchasingException(null);
            }else if(e instanceof ViewerException && ((ViewerException)e).getErrorCode() == 25) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported NOT_FOUND. Folio not entitled.");
                alert(R.string.alert_purchase_not_found);
                throw new PurchasingException(null);
            }
            else {
                // any other failure: the folio is still considered entitled
                setEntitled();
                // Every other exception, including one that is not a ViewerException, is only
                // logged after the folio is marked entitled, so doWork returns normally.
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
            }
        }
    }

    /**
     * Builds a descriptor that carries only the folio id and entitlementType "receipt", and merges
     * it into the folio under the operation's _key.
     */
    private void setEntitled() {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = _folio.getId();
        descriptor.entitlementType = "receipt";
        _folio.updateWith(_key, descriptor);
    }

    /**
     * Posts the dialog through runOnUiThread because doWork may run off the main thread; it
     * returns without waiting, so the exception thrown right after an alert goes out while the
     * dialog is still showing.
     */
    private void alert(final int messageId) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The OK button has a null listener, so pressing it only dismisses the dialog.
                new AlertDialog.Builder(_activity)
                        .setMessage(messageId)
                        .setPositiveButton(R.string.alert_ok, null)
                        .show();
            }
        });
    }
}
