/*
 * Stand-in for the Amazon Appstore's in-app purchasing service, which AmazonPurchasingManager
 * talks to. It takes no payment and completes no purchase: a purchase fails, or is refused as
 * already entitled when the store holds a receipt for that item. It answers only from the items
 * and receipts that a test's own calls (listItem, recordPurchase) put in it. Its user is one id
 * made up per process.
 */
package com.amazon.inapp.purchasing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

    public static enum PurchaseStatus {
        /** The purchase was not completed. */
        FAILED,
        /** The user owns the item already. */
        ALREADY_ENTITLED,
        /** The store does not sell the item. */
        INVALID_SKU
    }

    private static final String _userId = UUID.randomUUID().toString();
    private static final Map<String, Item> _items = new LinkedHashMap<String, Item>();
    private static final Map<String, Receipt> _receipts = new LinkedHashMap<String, Receipt>();

    private Store() {
    }

    public static String getUserId() {
        return _userId;
    }

    public static synchronized PurchaseStatus purchase(String sku) {
        if (_receipts.containsKey(sku)) {
            return PurchaseStatus.ALREADY_ENTITLED;
        }
        if (!_items.containsKey(sku)) {
            return PurchaseStatus.INVALID_SKU;
        }
        return PurchaseStatus.FAILED;
    }

    public static synchronized List<Receipt> getReceipts() {
        return new ArrayList<Receipt>(_receipts.values());
    }

    /**
     * The listed items among the given skus.
     */
    public static synchronized Map<String, Item> getItems(Collection<String> skus) {
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        for (String sku : skus) {
            if (_items.containsKey(sku)) {
                items.put(sku, _items.get(sku));
            }
        }
        return items;
    }

    /**
     * For tests: the store sells the item.
     */
    public static synchronized void listItem(Item item) {
        _items.put(item.getSku(), item);
    }

    /**
     * For tests: the store holds the receipt of a purchase.
     */
    public static synchronized void recordPurchase(Receipt receipt) {
        _receipts.put(receipt.getSku(), receipt);
    }

    /**
     * For tests: forgets every item and receipt.
     */
    public static synchronized void reset() {
        _items.clear();
        _receipts.clear();
    }
}
