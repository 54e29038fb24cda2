package com.zalrebex.zangi.core.model.http;

/**
 * The account's credit and its currency.
 */
public class ZangiUserBalance {
    private Double balance;
    private String currencyCode;

    public Double getBalance() {
        return balance;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
