package com.zalrebex.zangi.screens.sms.gallery.model;

/**
 * A picture to load from path, scaled down to about width x height. Its text form is the cache key,
 * so the same file at another size is cached apart.
 */
public class ImageRequest {
    public final String path;
    public final int width;
    public final int height;

    public ImageRequest(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return path + "_" + width + "x" + height;
    }
}
