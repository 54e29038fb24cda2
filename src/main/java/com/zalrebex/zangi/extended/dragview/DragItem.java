package com.zalrebex.zangi.extended.dragview;

import android.graphics.Bitmap;

/**
 * One draggable row: its picture, its key, the id of what it stands for, and whether that is
 * shown. Items start visible.
 */
public class DragItem {
    private final Bitmap bitmap;
    private final String key;
    private long id;
    private boolean visible = true;

    public DragItem(Bitmap bitmap, String key) {
        this.bitmap = bitmap;
        this.key = key;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getKey() {
        return key;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
