/*
 * A read-only value: its fields are set once by the constructor and have only getters.
 */
package com.soltalio.anonymoustexting.adapters;

/**
 * A credit package on sale: its description, store id (sku), price text and whether it is a
 * subscription.
 */
public class Product {
    private String description;
    private String id;
    /**
     * The price is kept as display text, not a number, so it can't be summed or compared as it
     * stands.
     */
    private String cost;
    private boolean subscription;

    public Product(String description, String id, String cost, boolean subscription) {
        this.description = description;
        this.id = id;
        this.cost = cost;
        this.subscription = subscription;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getCost() {
        return cost;
    }

    public boolean isSubscription() {
        return subscription;
    }
}
