/*
 * Sets the contract that the Amazon and Google services implement. A purchase answers with a
 * Response and possibly a Receipt, while receipts and priced products are read in bulk by id.
 */
package com.calviza.filliboyakatalog.purchasing;

import java.util.List;

/**
 * An app store that sells folios and subscriptions. The calls wait for the store, so they must
 * not run on the UI thread.
 */
public interface PurchasingService {

    public static enum Response {
        /** The item was bought; the response carries its receipt. */
        OK,
        /** The purchase was cancelled or failed. */
        ERROR,
        /** The user owns the item already; its receipt has to be found through getReceipts. */
        ITEM_ALREADY_OWNED,
        /** The store does not sell this product id. */
        ITEM_UNAVAILABLE,
        /** The store cannot take purchases on this device. */
        BILLING_UNAVAILABLE
    }

    /**
     * Pairs the outcome with a receipt. response is final, but receipt can still be set after
     * construction.
     */
    public static class PurchaseResponse {
        public final Response response;
        /** Null unless the store handed one over; FolioPurchase fills it for an owned item. */
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }

        @Override
        public String toString() {
            // Gives, for example, "OK" followed by a space and the receipt's product id, or just
            // "ERROR" when there is no receipt.
            return response + (receipt != null ? " " + receipt.productId : "");
        }
    }

    /**
     * Buys one product for the user of the given activity.
     */
    PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException;

    /**
     * The receipts of everything the user has bought from this store.
     */
    List<Receipt> getReceipts() throws InterruptedException;

    /**
     * The products the store sells among the given ids, with their prices.
     */
    List<Product> getProducts(List<String> productIds) throws InterruptedException;
}
