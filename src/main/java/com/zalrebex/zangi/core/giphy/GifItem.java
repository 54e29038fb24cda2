package com.zalrebex.zangi.core.giphy;

import com.zalrebex.zangi.core.animation.AnimationConfig;

/**
 * A GIF to show or send: its id, where the animation and its still preview are (remote URL or
 * local path), its size and how it plays.
 */
public class GifItem {

    /**
     * Width and height of a GIF in px.
     */
    public static class GifSize {
        private final float width;
        private final float height;

        public GifSize(float width, float height) {
            this.width = width;
            this.height = height;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        /**
         * The still preview is stored at the GIF's own size.
         */
        public GifSize getPreviewSize() {
            return this;
        }
    }

    private final String id;
    private final String url;
    private final String path;
    private final float width;
    private final float height;
    private final AnimationConfig config;

    public GifItem(String id, String url, String path, float width, float height, AnimationConfig config) {
        this.id = id;
        this.url = url;
        this.path = path;
        this.width = width;
        this.height = height;
        this.config = config;
    }

    public String getId() {
        return id;
    }

    /**
     * Where the animation is.
     */
    public String getUrl() {
        return url;
    }

    public String getGifUrl() {
        return url;
    }

    /**
     * Where the still preview is.
     */
    public String getPath() {
        return path;
    }

    public String getPreviewUrl() {
        return path;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public GifSize getImage() {
        return new GifSize(width, height);
    }

    public GifSize getSize() {
        return getImage();
    }

    public AnimationConfig getConfig() {
        return config;
    }
}
