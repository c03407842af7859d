/*
 * Adapts the Amazon store, through AmazonPurchasingManager, to PurchasingService. purchase maps
 * the store's status to a Response. getReceipts wraps every store receipt together with the user
 * id. getProducts turns store items into Products.
 */
package com.calviza.filliboyakatalog.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Store;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchasing through the Amazon Appstore. Its receipts carry the store's user id.
 */
public class AmazonPurchasingService implements PurchasingService {

    private final AmazonPurchasingManager _manager;

    public AmazonPurchasingService(AmazonPurchasingManager manager) {
        _manager = manager;
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) {
        final Store.PurchaseStatus status = _manager.purchase(productId);
        DpsLog.d(DpsLogCategory.PURCHASING, "[%s] Amazon store answered %s", productId, status);

        // Only ALREADY_ENTITLED and INVALID_SKU have their own responses; every other status gives
        // ERROR. No response built here carries a receipt.
        switch (status) {
            case ALREADY_ENTITLED:
                return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
            case INVALID_SKU:
                return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
            default:
                return new PurchaseResponse(Response.ERROR, null);
        }
    }

    @Override
    public List<Receipt> getReceipts() {
        // The user id is read once, before the loop, and attached to every receipt. Even an empty
        // receipt list still asks for it.
        final String userId = _manager.getUserId();
        final List<Receipt> receipts = new ArrayList<Receipt>();
        for (com.amazon.inapp.purchasing.Receipt receipt : _manager.getReceipts()) {
            receipts.add(new Receipt(receipt, userId));
        }
        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) {
        final List<Product> products = new ArrayList<Product>();
        // Only the map's values are used, so products come in the map's iteration order, and skus
        // that the store does not sell are simply absent.
        for (Item item : _manager.getItems(productIds).values()) {
            products.add(new Product(item.getSku(), item.getPrice()));
        }
        return products;
    }
}
