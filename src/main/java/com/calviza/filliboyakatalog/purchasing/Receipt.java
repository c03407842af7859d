/*
 * Holds a purchase receipt from one of two sources: Google JSON with its signature, or an Amazon
 * in-app receipt with a user id. Fields the chosen source lacks are null. toString serialises the
 * receipt back to JSON, and a null originalJson tells it which source the receipt came from.
 */
package com.calviza.filliboyakatalog.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {
    
    /**
     * Purchase state with the integer codes found in the JSON purchaseState field.
     */
    public static enum State {
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private final int _state;

        private State(int state) {
            _state = state;
        }

        public int toInt() {
            return _state;
        }

        /**
         * Linear scan over the values: 2 gives REFUNDED, while 5 gives an IllegalArgumentException
         * rather than null.
         */
        public static State fromInt(int state) {
            for (State value : State.values()) {
                if (value.toInt() == state) {
                    return value;
                }
            }

            throw new IllegalArgumentException("Unknown purchase state");
        }
    }
    
    public final String orderId;
    public final String packageName;
    public final String productId;
    public final Date purchaseTime;
    public final State purchaseState;
    public final String payload;
    public final String purchaseToken;
    public final String userId;
    public final Product.Type type;
    public final Date subscriptionStartDate;
    public final Date subscriptionEndDate;
    
    public final String signature;
    public final String originalJson;

    /**
     * Throws JSONException if the text is not a JSON object. Missing string keys become empty
     * strings through optString, a missing purchaseTime gives a Date at epoch 0, and type is
     * always SINGLE.
     */
    public Receipt(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;

        JSONObject json = new JSONObject(this.originalJson);

        this.orderId = json.optString("orderId");
        this.packageName = json.optString("packageName");
        this.productId = json.optString("productId");
        this.purchaseTime = new Date(json.optLong("purchaseTime"));
        // A missing purchaseState reads as 0 and so as PURCHASED. An unknown code throws
        // IllegalArgumentException out of the constructor.
        this.purchaseState = State.fromInt(json.optInt("purchaseState"));
        this.payload = json.optString("developerPayload");
        this.purchaseToken = json.optString("purchaseToken");
        
        // The JSON source has no user or subscription data, so these are fixed values.
        this.userId = null;
        this.type = Product.Type.SINGLE;
        this.subscriptionStartDate = null;
        this.subscriptionEndDate = null;
    }
    
    /**
     * Builds a receipt from an Amazon receipt. Subscription items take start and end dates from
     * the subscription period, and every other item type is treated as SINGLE with null dates.
     */
    public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException {
        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }
        
        this.userId = userId;
        this.purchaseToken = receipt.getPurchaseToken();
        this.productId = receipt.getSku();
        if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
            this.type = Product.Type.SUBSCRIPTION;
            this.subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
            this.subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
        } else {
            this.type = Product.Type.SINGLE;
            this.subscriptionStartDate = null;
            this.subscriptionEndDate = null;
        }
        
        // Fields the Amazon receipt does not carry are null; a null originalJson is how toString
        // detects this source.
        this.signature = null;
        this.orderId = null;
        this.packageName = null;
        this.purchaseTime = null;
        this.purchaseState = null;
        this.payload = null;
        this.originalJson = null;
    }
    
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // Amazon receipts serialise token and user id, and JSON receipts serialise the signed
            // data with its signature.
            if (this.originalJson == null) {
                json.put("purchaseToken", this.purchaseToken);
                json.put("userId", this.userId);
            } else {
                json.put("signedData", this.originalJson);
                json.put("signature", this.signature);
            }
        } catch (JSONException e) {
            // On failure the error is only logged, and the JSON holds whatever keys were added
            // before the exception.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt");
        }
        
        return json.toString();
    }
}
