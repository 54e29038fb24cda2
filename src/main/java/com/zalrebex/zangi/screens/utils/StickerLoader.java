/*
 * Turns a sticker message into a bitmap. The message's msgInfo is resolved to a sticker file
 * reference, the reference's file name to a file, and the file is decoded only when it exists.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.core.api.StickerService;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StickerManager;

import java.io.File;

/**
 * Loads the picture of a sticker message (keyed by its msgInfo) from the downloaded sticker files.
 */
public class StickerLoader extends ImageLoader {

    public StickerLoader(Context context) {
        super(context, true, false);
    }

    @Override
    protected Bitmap decodeImage(Object data) {
        // Any key other than a ZangiMessage makes this cast throw a ClassCastException.
        ZangiMessage message = (ZangiMessage) data;
        StickerService stickers = getAppSettings();
        StickerManager.StickerFileRef ref = stickers.getStickerSet(message.getMsgInfo());
        if (ref == null) return null;
        File file = stickers.getStickerFile(ref.getFileName(true), context);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}
