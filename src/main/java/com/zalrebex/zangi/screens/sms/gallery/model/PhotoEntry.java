/*
 * Describes one gallery image: its bucket, id, capture time, file path, orientation and
 * description, plus screen state such as an edited path, a horizontal position, a selection count
 * and whether the file exists. Only bucketId, imageId, dateTaken, path, orientation and
 * description go into a Parcel, written and read in that order; the other fields come back at
 * their defaults.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.utils.GalleryObject;

public class PhotoEntry implements Parcelable, GalleryObject{

	public int bucketId;
	public int imageId;
	public long dateTaken;

	public String path;
	public String editedPath;

	/**
	 * Starts as an empty string, so getDescription gives "" rather than null until setDescription
	 * or a parcel supplies a value.
	 */
	private String description = "";
	/**
	 * Both start at -1 and are not parceled, so a copy made by the Parcel constructor starts at -1
	 * again.
	 */
	public float positionX = -1;
	public int selectedItemsCount = -1;
	private boolean isFileExist;

	public int orientation;


	public PhotoEntry() {
	}

	public String getDescription() {
		return description;
	}

	@Override
	public ListItemType getType() {
		return ListItemType.PHOTO_ENTRY;
	}

	public boolean isFileExist() {
		return isFileExist;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFileExist(boolean fileExist) {
		isFileExist = fileExist;
	}

	@Override
	public String toString() {
		return "PhotoEntry{" +
				"bucketId=" + bucketId +
				", imageId=" + imageId +
				", dateTaken=" + dateTaken +
				", path='" + path + '\'' +
				", orientation=" + orientation +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.bucketId);
		dest.writeInt(this.imageId);
		dest.writeLong(this.dateTaken);
		dest.writeString(this.path);
		dest.writeInt(this.orientation);
		dest.writeString(this.description);
	}

	/**
	 * Fills everything the parcel carries except the description, which stays empty, and leaves
	 * editedPath null.
	 */
	public PhotoEntry(int bucketId, int imageId, long dataTaken, String path, int orientaion) {
		this.bucketId = bucketId;
		this.imageId = imageId;
		this.dateTaken = dataTaken;
		this.path = path;
		this.orientation = orientaion;
	}

	protected PhotoEntry(Parcel in) {
		this.bucketId = in.readInt();
		this.imageId = in.readInt();
		this.dateTaken = in.readLong();
		this.path = in.readString();
		this.orientation = in.readInt();
		this.description = in.readString();
	}

	public static final Creator<PhotoEntry> CREATOR = new Creator<PhotoEntry>() {
		@Override
		public PhotoEntry createFromParcel(Parcel source) {
			return new PhotoEntry(source);
		}

		@Override
		public PhotoEntry[] newArray(int size) {
			return new PhotoEntry[size];
		}
	};
}
