/*
 * Adapts the static BillingStore calls to PurchasingService. purchase maps the billing status to a
 * Response. getReceipts builds Receipts from each purchase's signed data and signature.
 * getProducts pairs each product id with its price text. The class keeps no state of its own.
 */
package com.calviza.filliboyakatalog.purchasing;

import com.android.vending.billing.BillingStore;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Purchasing through the Google Play store's in-app billing.
 */
public class GooglePurchasingService implements PurchasingService {

    public GooglePurchasingService() {
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) {
        final BillingStore.PurchaseStatus status = BillingStore.purchase(productId);
        DpsLog.d(DpsLogCategory.PURCHASING, "[%s] Google store answered %s", productId, status);

        // ALREADY_OWNED and UNAVAILABLE map to their own responses; any other status gives ERROR
        // with no receipt.
        switch (status) {
            case ALREADY_OWNED:
                return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
            case UNAVAILABLE:
                return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
            default:
                return new PurchaseResponse(Response.ERROR, null);
        }
    }

    /**
     * A purchase whose data cannot be read is left out.
     */
    @Override
    public List<Receipt> getReceipts() {
        final List<Receipt> receipts = new ArrayList<Receipt>();
        for (BillingStore.Purchase purchase : BillingStore.getPurchases()) {
            // The catch sits inside the loop, so one unreadable purchase is logged and skipped
            // while the remaining purchases are still returned.
            try {
                receipts.add(new Receipt(purchase.getSignedData(), purchase.getSignature()));
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data from the Google store");
            }
        }
        return receipts;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) {
        final List<Product> products = new ArrayList<Product>();
        // Each entry of the price map, from id to price text, becomes one Product. Ids with no
        // entry are left out, and the order follows the map.
        for (Map.Entry<String, String> price : BillingStore.getPrices(productIds).entrySet()) {
            products.add(new Product(price.getKey(), price.getValue()));
        }
        return products;
    }
}
