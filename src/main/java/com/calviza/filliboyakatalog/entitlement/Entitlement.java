/*
 * Value object that identifies an entitlement by product, type, subscriber and subscriber type.
 * Equality and hashing cover all four fields, so instances work as keys in hash-based collections.
 */
package com.calviza.filliboyakatalog.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement {

    public String productId;
    public String type;
    public String subscriberId;
    public String subscriberType;
    
    /**
     * Every field starts as null, and equals treats two instances created this way as equal.
     */
    public Entitlement() {
        type = null;
        productId = null;
        subscriberId = null;
        subscriberType = null;
    }
    
    public Entitlement(String productId, String type, String subscriberId, String subscriberType) {
        this.productId = productId;
        this.type = type;
        this.subscriberId = subscriberId;
        this.subscriberType = subscriberType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("productId", productId).add("type", type).add(
                "subscriberId", subscriberId).add("subscriberType", subscriberType).toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances share a hash. Null
        // fields are accepted.
        return Objects.hashCode(productId, type, subscriberId, subscriberType);
    }

    @Override
    public boolean equals(Object anObject) {
        boolean equals = false;

        // instanceof rejects null, so equals(null) returns false. A subclass instance with
        // matching fields compares equal.
        if (anObject instanceof Entitlement) {
            Entitlement target = (Entitlement) anObject;

            equals = Objects.equal(productId, target.productId) && Objects.equal(type, target.type) 
                    && Objects.equal(subscriberId, target.subscriberId) && Objects.equal(subscriberType, target.subscriberType);
        }

        return equals;
    }

}
