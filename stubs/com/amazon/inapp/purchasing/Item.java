/*
 * Stand-in for the Amazon Appstore's in-app purchasing SDK (not available here): a product that
 * the stand-in store (Store) sells.
 */
package com.amazon.inapp.purchasing;

public final class Item {

    public static enum ItemType {
        /** Bought once and kept. */
        ENTITLED,
        SUBSCRIPTION
    }

    private final String _sku;
    private final String _price;

    public Item(String sku, String price) {
        _sku = sku;
        _price = price;
    }

    public String getSku() {
        return _sku;
    }

    /** The price formatted for display. */
    public String getPrice() {
        return _price;
    }
}
