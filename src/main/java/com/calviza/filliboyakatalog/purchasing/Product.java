/*
 * Holds a product id and its price text exactly as a purchasing service passed them; both fields
 * are final and are not checked for null.
 */
package com.calviza.filliboyakatalog.purchasing;

/**
 * A product as the store lists it, with its price formatted for display.
 */
public class Product {

    public static enum Type {
        SINGLE,
        SUBSCRIPTION
    }

    public final String id;
    public final String price;

    public Product(String id, String price) {
        this.id = id;
        this.price = price;
    }
}
