/*
 * One box of a sticker package: its id, the package (bucket) it belongs to, its grid size in rows
 * and columns, and the stickers placed in it.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of stickers inside a package.
 */
public class StickerBox {
    private int id;
    private int bucketId;
    private int rowCount;
    private int columnCount;
    /**
     * Starts as an empty list, so getImages is non-null until setImages replaces it. The list is
     * handed out and stored as it is, not copied.
     */
    private List<StickerImage> images = new ArrayList<>();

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

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public List<StickerImage> getImages() {
        return images;
    }

    public void setImages(List<StickerImage> images) {
        this.images = images;
    }
}
