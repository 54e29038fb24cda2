package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.zalrebex.zangi.core.utils.FileUtils;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

/**
 * Loads the square thumbnails of gallery videos (VideoEntry) into the video album and video grid
 * lists, decoding off the main thread through ImageLoader.
 */
public class ThumbnailLoader extends ImageLoader {

    private final int thumbnailSize;

    public ThumbnailLoader(Context context) {
        super(context, true, false);
        thumbnailSize = FileUtils.getDefaultImageSize();
        setFadeEnabled(true);
    }

    @Override
    protected Bitmap decodeImage(Object data) {
        VideoEntry entry = (VideoEntry) data;
        if (entry.path == null) return null;
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(entry.path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) return null;
        return ThumbnailUtils.extractThumbnail(frame, thumbnailSize, thumbnailSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
