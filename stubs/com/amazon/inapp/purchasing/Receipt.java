/*
 * Stand-in for the Amazon Appstore's in-app purchasing SDK (not available here): the receipt of a
 * purchase that the stand-in store (Store) holds.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {

    private final String _sku;
    private final Item.ItemType _itemType;
    private final String _purchaseToken;
    private final SubscriptionPeriod _subscriptionPeriod;

    /**
     * subscriptionPeriod is null for an item that is not a subscription.
     */
    public Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
        _sku = sku;
        _itemType = itemType;
        _purchaseToken = purchaseToken;
        _subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return _sku;
    }

    public Item.ItemType getItemType() {
        return _itemType;
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    public SubscriptionPeriod getSubscriptionPeriod() {
        return _subscriptionPeriod;
    }
}
