/*
 * Decodes an image file path into a bitmap scaled to FileUtils' default image size for the shared
 * ImageLoader. An IOException is printed and yields null.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.utils.FileUtils;

import java.io.IOException;

public class PathThumbnailLoader extends ImageLoader {

    public PathThumbnailLoader(Context context) {
        super(context, true, true);
    }

    @Override
    protected Bitmap decodeImage(Object data) {
        Bitmap bitmap = null;
        try {
            return FileUtils.decodeScaledBitmap((String)data, FileUtils.getDefaultImageSize());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
