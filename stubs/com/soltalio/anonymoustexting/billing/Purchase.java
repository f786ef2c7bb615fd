// Stand-in for Google Play billing's purchase: the product bought and its purchase token.
package com.soltalio.anonymoustexting.billing;

public class Purchase {
    private final String sku;
    private final String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
