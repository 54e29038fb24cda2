package com.zalrebex.zangi.billing.utils;

/**
 * An owned product: its id and the store's purchase token, which the server verifies.
 */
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
