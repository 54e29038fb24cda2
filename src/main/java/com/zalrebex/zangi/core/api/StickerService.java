/*
 * Manages sticker packs and stickers: enabling and installing packs, downloading sticker files,
 * tracking recent and favorite stickers, and resolving names to keys, URLs, paths and files. Only
 * downloadSticker takes a callback; the other lookups return their result directly.
 */
package com.zalrebex.zangi.core.api;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.DownloadItem;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerBox;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.api.filetransfer.callbacks.SendCallback;
import com.zalrebex.zangi.core.services.impl.StickerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface StickerService extends Startable {

    /**
     * Packs are addressed by an int id here and in getStickersByPack, but by a String id in
     * isStickerPackInstalled.
     */
    void setStickerEnabled(int pack, boolean enabled);

    boolean isStickerPackInstalled(String packId);

    File getStickerFile(String fileName, Context context);

    void addSticker(StickerBucket sticker);

    String getStickerKey(String name);

    void updateRecentSticker(RecentStickersItem recentSticker, boolean fromView);

    List<StickerBox> getStickersByPack(int packId);

    /**
     * Removes by a long id, whereas getStickerById, setStickerTime and setStickerFavorite take an
     * int sticker id.
     */
    void removeSticker(long id);

    String getStickerName(String text);

    ArrayList<DownloadItem> getStickerPacks();

    StickerManager.StickerFileRef getStickerSet(String hash);

    void downloadSticker(String fileName, String emojiName, String iconName, int id, final Activity activity, SendCallback callback);

    ArrayList<RecentStickersItem> getRecentStickers();

    boolean isStickerCached(String stickerId, String name);

    void saveStickerPack(String data, String pack, String name);

    void setStickerTime(int stickerId, long time);

    String getStickerUrl(String name);

    void clearStickers();

    void setStickerFavorite(int stickerId, boolean favorite);

    StickerBucket getStickerById(int stickerId);

    /**
     * Only delegates to getStickerById.
     */
    default StickerBucket getBucket(int stickerId) {
        return getStickerById(stickerId);
    }

    void saveStickerPack2(StickerBucket sticker);

    boolean hasSticker(String path);

    /**
     * Returns the ServiceResult directly rather than through a callback.
     */
    ServiceResult<StickersServiceResultItem> getStickers2(final String filePath, String key);

    List<StickerBucket> getStickerList();

    /**
     * Takes the same fileName and Context as getStickerFile and also returns a File.
     */
    File getStickerDir(String fileName, Context context);

    String getStickerPath(String name);
}
