package com.zalrebex.zangi.billing.utils;

/**
 * A credit package as the store describes it: id, title, price text (e.g. "$4.99"), the price as
 * a number, and the ISO currency code.
 */
public class CreditProduct {
    private final String sku;
    private final String title;
    private final String price;
    private final double priceValue;
    private final String currency;

    public CreditProduct(String sku, String title, String price, double priceValue, String currency) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceValue = priceValue;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public String getCurrency() {
        return currency;
    }
}
