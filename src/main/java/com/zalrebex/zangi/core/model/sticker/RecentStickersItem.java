package com.zalrebex.zangi.core.model.sticker;

/**
 * A sticker the user sent lately, keyed by its file name: how often and when it was last used,
 * and how many rows it spans in the grid.
 */
public class RecentStickersItem {
    private String fileName;
    private long lastUsedTime;
    private int count;
    private int yCount = 1;

    public String getFileName() {
        return fileName;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getyCount() {
        return yCount;
    }
}
