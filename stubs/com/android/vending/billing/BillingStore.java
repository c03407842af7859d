/*
 * Stand-in for the Google Play store's in-app billing service, which GooglePurchasingService
 * talks to. It takes no payment and completes no purchase: a purchase is refused as cancelled by
 * the buyer, or as already owned when the store holds a purchase of that product. It answers only
 * from the products and purchases that a test's own calls (listProduct, recordPurchase) put in it.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingStore {

    public static enum PurchaseStatus {
        /** The buyer did not complete the purchase. */
        CANCELED,
        /** The buyer owns the product already. */
        ALREADY_OWNED,
        /** The store does not sell the product. */
        UNAVAILABLE
    }

    /**
     * A purchase as the store hands it over: its JSON data and the store's signature of it.
     */
    public static final class Purchase {
        private final String _signedData;
        private final String _signature;

        Purchase(String signedData, String signature) {
            _signedData = signedData;
            _signature = signature;
        }

        public String getSignedData() {
            return _signedData;
        }

        public String getSignature() {
            return _signature;
        }
    }

    /** Product id to its formatted price. */
    private static final Map<String, String> _prices = new LinkedHashMap<String, String>();
    /** Product id to the purchase of it. */
    private static final Map<String, Purchase> _purchases = new LinkedHashMap<String, Purchase>();

    private BillingStore() {
    }

    public static synchronized PurchaseStatus purchase(String productId) {
        if (_purchases.containsKey(productId)) {
            return PurchaseStatus.ALREADY_OWNED;
        }
        if (!_prices.containsKey(productId)) {
            return PurchaseStatus.UNAVAILABLE;
        }
        return PurchaseStatus.CANCELED;
    }

    public static synchronized List<Purchase> getPurchases() {
        return new ArrayList<Purchase>(_purchases.values());
    }

    /**
     * The formatted prices of the listed products among the given ids.
     */
    public static synchronized Map<String, String> getPrices(Collection<String> productIds) {
        final Map<String, String> prices = new LinkedHashMap<String, String>();
        for (String productId : productIds) {
            if (_prices.containsKey(productId)) {
                prices.put(productId, _prices.get(productId));
            }
        }
        return prices;
    }

    /**
     * For tests: the store sells the product at the given formatted price.
     */
    public static synchronized void listProduct(String productId, String price) {
        _prices.put(productId, price);
    }

    /**
     * For tests: the store holds a purchase of the product for the given app. The stand-in has no
     * signing key, so the purchase's signature is empty.
     */
    public static synchronized void recordPurchase(String packageName, String productId) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("orderId", UUID.randomUUID().toString());
        json.put("packageName", packageName);
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("developerPayload", "");
        json.put("purchaseToken", UUID.randomUUID().toString());
        _purchases.put(productId, new Purchase(json.toString(), ""));
    }

    /**
     * For tests: forgets every product and purchase.
     */
    public static synchronized void reset() {
        _prices.clear();
        _purchases.clear();
    }
}
