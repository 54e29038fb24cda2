/*
 * One image file of a sticker package, tied to its package by bucketId. setPath and setFilePath
 * write the same field, so whichever runs last wins.
 */
package com.zalrebex.zangi.core.model.sticker;

/**
 * One image file of a sticker package.
 */
public class StickerBucketImage {
    private int id;
    private int bucketId;
    private String title;
    /**
     * The one store for the file location, read back only through getPath.
     */
    private String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The image's file; the same value as its path.
     */
    public void setFilePath(String filePath) {
        this.path = filePath;
    }
}
