/*
 * Processes the result of a subscription purchase as an Operation owned by the library model.
 * Before doWork runs, postConstruct sets the owner and the two injected fields must be filled. On
 * an OK response with a receipt, a Subscription is built from the receipt. If the model does not
 * hold its hash key yet, the receipt is registered with the entitlement service, then the
 * subscription is added and persisted. Otherwise the stored subscription is updated. Three known
 * non-OK responses are only logged; any other response, a null response or a missing receipt
 * throws PurchasingException.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.entitlement.EntitlementService;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.operation.exceptions.PurchasingException;
import com.calviza.filliboyakatalog.model.FolioFactory;
import com.calviza.filliboyakatalog.model.Subscription;
import com.calviza.filliboyakatalog.purchasing.PurchasingService;
import com.calviza.filliboyakatalog.purchasing.Receipt;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void> {
	private LibraryModel _libraryModel;
	private PurchasingService.PurchaseResponse _response;
	private String _productId;
	
	@Inject
	EntitlementService _entitlementService;
	
	@Inject
	FolioFactory _folioFactory;
	
	protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response)
	{
		super(true);
		_libraryModel = libraryModel;
		_response = response;
		_productId = productId;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		
		// Ties this operation to the library model passed in, which is also the model it updates
		// in doWork.
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		// The response is given at construction and may be null, so this check happens at work
		// time instead.
		if (_response == null) {
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}
		
		if (_response.response == PurchasingService.Response.OK) {
			DpsLog.d(DpsLogCategory.PURCHASING,  "Subscription successful.");
			// An OK response without a receipt cannot produce a Subscription, so it fails here
			// before the factory is called.
			if (_response.receipt == null) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
				throw new PurchasingException("No receipt found");
			}
			
			Subscription subscription = _folioFactory.createSubscription(_response.receipt);
			// Subscriptions are matched by hash key. A receipt whose key is already present counts
			// as a renewal or update, not a new entry.
			if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
				// Registration comes first: if it throws, the subscription is neither added to the
				// model nor persisted.
				registerSubscriptionReceipt(_response.receipt);
				_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));

				subscription.persist();
			} else {
				// persist runs only when updateWith reports a change, so an unchanged receipt
				// writes nothing.
				if (_libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, _response.receipt)) {
					subscription.persist();
				}
			}

			
		} else {
			// ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE and ERROR end the operation normally after
			// logging. Only responses outside these and OK reach the throwing branch.
			if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
				DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
			} else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
				DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
			} else if (_response.response == PurchasingService.Response.ERROR) {
				DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
			} else {
				DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
				throw new PurchasingException("Reponse: " + _response);
			}
		}
	}
	
	/**
	 * Turns any failure from the entitlement service into a PurchasingException. Codes 100 and 103
	 * carry an alert string resource with the default message, code 25 carries a message only, and
	 * everything else gets a generic message. The original exception is logged but not attached as
	 * the cause.
	 */
	private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException {
		try {
			_entitlementService.registerSubscriptionReceipt(receipt);
		}
		catch (Exception e) {
			if (e instanceof ViewerException && ((ViewerException)e).getErrorCode() == 100) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
				throw new PurchasingException(null, R.string.alert_invalid_purchase);
			}
			else if (e instanceof ViewerException && ((ViewerException)e).getErrorCode() == 103) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
				throw new PurchasingException(null, R.string.alert_missing_shared_secret);
			}
			else if (e instanceof ViewerException && ((ViewerException)e).getErrorCode() == 25) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
				throw new PurchasingException("Account ID not found");
			}
			else {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
				throw new PurchasingException("Subscription receipt validation failed.");
			}
		}
	}
	
	
}
