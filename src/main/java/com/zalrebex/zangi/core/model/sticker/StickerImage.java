/*
 * Places one sticker in a box's grid: the box it is in, the image it shows, how many cells it
 * spans across and down, and the cell it sits at. It also holds the sticker's file path, its name
 * and an optional link to the package image. Every field is a plain value with setters, and most
 * have getters.
 */
package com.zalrebex.zangi.core.model.sticker;

/**
 * One sticker's place in a box: its image, its span in cells and its position.
 */
public class StickerImage {
    private int boxId;
    private int imageId;
    /**
     * xCount and yCount are spans in cells, while xPosition and yPosition give the cell the
     * sticker sits at; this class does not check that span plus position fits inside the box.
     */
    private int xCount;
    private int yCount;
    private int xPosition;
    private int yPosition;
    private int startX;
    private int startY;
    private String filePath;
    private String name;
    /**
     * The package image object, held alongside imageId; setting one does not update the other.
     */
    private StickerBucketImage bucketImage;

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getXCount() {
        return xCount;
    }

    public void setXCount(int xCount) {
        this.xCount = xCount;
    }

    public int getYCount() {
        return yCount;
    }

    public void setYCount(int yCount) {
        this.yCount = yCount;
    }

    public int getXPosition() {
        return xPosition;
    }

    public void setXPosition(int xPosition) {
        this.xPosition = xPosition;
    }

    public int getYPosition() {
        return yPosition;
    }

    public void setYPosition(int yPosition) {
        this.yPosition = yPosition;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StickerBucketImage getBucketImage() {
        return bucketImage;
    }

    public void setBucketImage(StickerBucketImage bucketImage) {
        this.bucketImage = bucketImage;
    }
}
