package com.zalrebex.zangi.core.model.http;

/**
 * A sticker package the back end offers.
 */
public class StickerListItem {
    private int stickerPackageId;
    private String name;

    public int getStickerPackageId() {
        return stickerPackageId;
    }

    public String getName() {
        return name;
    }
}
