package com.zalrebex.zangi.screens.sms.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.zalrebex.zangi.screens.sms.gallery.model.ImageRequest;

/**
 * Loads the gallery's pictures in the background, each scaled down to the size its ImageRequest
 * asks for, and keeps them in the shared image cache.
 */
public class ImageLoader extends com.zalrebex.zangi.screens.utils.ImageLoader {

    public ImageLoader(Activity activity, int targetSize) {
        super(activity, true);
        this.targetSize = targetSize;
    }

    /**
     * Shows the picture of request in view, with resId in its place while it loads or when it
     * cannot be read.
     */
    public void load(Object request, View view, int resId) {
        loadImage(request, view, resId);
    }

    @Override
    protected Bitmap decodeImage(Object data) {
        if (!(data instanceof ImageRequest)) {
            return null;
        }
        ImageRequest request = (ImageRequest) data;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(request.path, options);
        int width = request.width > 0 ? request.width : targetSize;
        int height = request.height > 0 ? request.height : targetSize;
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(request.path, options);
    }
}
