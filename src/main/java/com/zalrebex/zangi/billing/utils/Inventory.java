package com.zalrebex.zangi.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * What a store query returned: the details of each product asked for and the purchases still
 * owned, both keyed by product id.
 */
public class Inventory {
    private final Map<String, CreditProduct> products = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    public CreditProduct getProduct(String sku) {
        return products.get(sku);
    }

    public CreditProduct getSkuDetails(String sku) {
        return getProduct(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addProduct(CreditProduct product) {
        products.put(product.getSku(), product);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
