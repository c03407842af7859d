/*
 * Wraps the static Store calls of the Amazon in-app library in an instance that
 * AmazonPurchasingService can be given. Every call passes straight through to the store, except
 * the user id, which is kept after the first call.
 */
package com.calviza.filliboyakatalog.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Store;

import java.util.List;
import java.util.Map;

/**
 * The connection to the Amazon Appstore that AmazonPurchasingService works through. The store's
 * user id is asked for once and kept.
 */
public class AmazonPurchasingManager {

    private String _userId = null;

    public AmazonPurchasingManager() {
    }

    /**
     * Synchronized so that concurrent first calls ask the store only once. A null answer is not
     * kept, so the store is asked again on the next call.
     */
    public synchronized String getUserId() {
        if (_userId == null) {
            _userId = Store.getUserId();
        }
        return _userId;
    }

    public Store.PurchaseStatus purchase(String sku) {
        return Store.purchase(sku);
    }

    public List<com.amazon.inapp.purchasing.Receipt> getReceipts() {
        return Store.getReceipts();
    }

    /**
     * The items the store sells among the given skus, by sku.
     */
    public Map<String, Item> getItems(List<String> skus) {
        return Store.getItems(skus);
    }
}
