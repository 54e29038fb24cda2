/*
 * Plain holder for a sticker's file name and its placement as x, y, width and height.
 */
package com.zalrebex.zangi.screens.stikers;

public class StickerPlacement {
	/**
	 * Package-private, so code in this package can set these fields directly; no ranges are
	 * checked.
	 */
	int x, y, width, height;
    String fileName;
    
    public int getX() {
		return x;
	}

    public String getFileName() {
		return fileName;
	}
	
    public int getY() {
		return y;
	}
    
    public int getWidth() {
		return width;
	}
    
    public int getHeight() {
		return height;
	}
    
    public void setX(int x) {
		this.x = x;
	}
    
    public void setFileName(String fileName) {
		this.fileName = fileName;
	}
    
    public void setY(int y) {
		this.y = y;
	}
    
    public void setWidth(int width) {
		this.width = width;
	}
    
    public void setHeight(int height) {
		this.height = height;
	}
}
