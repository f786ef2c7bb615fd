// Stand-in for Google Play billing's result of a purchase flow.
package com.soltalio.anonymoustexting.billing;

public class BillingResult {
    private final boolean success;
    private final String message;

    public BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return message;
    }
}
