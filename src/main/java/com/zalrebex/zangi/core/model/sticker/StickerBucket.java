/*
 * Mutable model of one sticker package, with its stored flags, its image files and its layout
 * boxes. Several methods reach the same field: setName writes the title, setSeen and
 * setStickerSeen write the seen flag, and isShow, isVisible and isEnabled, with setShow and
 * setEnabled, all use the show flag. isDefault compares the id with a constant, and isLoaded
 * derives readiness from the boxes list.
 */
package com.zalrebex.zangi.core.model.sticker;

import com.zalrebex.zangi.core.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker package: its images, the boxes that lay them out, and its state on this device.
 */
public class StickerBucket {
    private int id;
    private String key;
    private String title;
    private String path;
    private boolean downloaded;
    private boolean forInfo;
    private boolean stickerSeen;
    private boolean fake;
    /**
     * Starts true, so a new package counts as shown and enabled until something sets it otherwise.
     */
    private boolean show = true;
    private boolean featured;
    private boolean installed;
    private long sortId;
    /**
     * Both lists start empty and are replaced, not copied, by their setters, and the getters hand
     * out the live list.
     */
    private List<StickerBucketImage> bucketImages = new ArrayList<>();
    private List<StickerBox> boxes = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * This overload stores the int as its decimal text, so setKey(12) and setKey("12") leave the
     * same value.
     */
    public void setKey(int key) {
        this.key = String.valueOf(key);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The package's name is its title.
     */
    public void setName(String name) {
        this.title = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isForInfo() {
        return forInfo;
    }

    public void setForInfo(boolean forInfo) {
        this.forInfo = forInfo;
    }

    public boolean isStickerSeen() {
        return stickerSeen;
    }

    public void setStickerSeen(boolean stickerSeen) {
        this.stickerSeen = stickerSeen;
    }

    public void setSeen(boolean seen) {
        this.stickerSeen = seen;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isVisible() {
        return show;
    }

    /**
     * The package that comes with the app.
     */
    public boolean isDefault() {
        // True only when the id equals AppConstants.DEFAULT_VERSION; the key and the title play no
        // part.
        return id == AppConstants.DEFAULT_VERSION;
    }

    /** Enabled is the stored "show" flag: whether the package shows in the chat's sticker panel. */
    public boolean isEnabled() {
        return show;
    }

    public void setEnabled(boolean enabled) {
        this.show = enabled;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public long getSortId() {
        return sortId;
    }

    public void setSortId(long sortId) {
        this.sortId = sortId;
    }

    public List<StickerBucketImage> getBucketImages() {
        return bucketImages;
    }

    /**
     * Sets the package's image files.
     */
    public void setStickers(List<StickerBucketImage> bucketImages) {
        // Replaces the list held in bucketImages, which is the one getBucketImages returns.
        this.bucketImages = bucketImages;
    }

    public List<StickerBox> getBoxes() {
        return boxes;
    }

    public void setBoxes(List<StickerBox> boxes) {
        this.boxes = boxes;
    }

    /**
     * True once the package's boxes are read, so its page can be laid out.
     */
    public boolean isLoaded() {
        // A null list, which setBoxes(null) can leave, gives false, and so does an empty one; one
        // box or more gives true.
        return boxes != null && !boxes.isEmpty();
    }
}
