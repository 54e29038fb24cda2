package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * The back end's list of offered sticker packages.
 */
public class StickersServiceResultItem {
    private List<StickerListItem> stickers;

    public List<StickerListItem> getStickers() {
        return stickers;
    }
}
