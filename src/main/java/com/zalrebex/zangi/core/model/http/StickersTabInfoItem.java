package com.zalrebex.zangi.core.model.http;

/**
 * One tab of the sticker market.
 */
public class StickersTabInfoItem {
    private String name;

    public String getName() {
        return name;
    }
}
