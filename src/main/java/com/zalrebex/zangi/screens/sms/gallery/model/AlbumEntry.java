/*
 * Holds one media bucket for the gallery: its numeric id, display name, cover photo and the photos
 * gathered into it, and can be passed between Android components as a Parcelable. writeToParcel
 * writes bucketId, bucketName, coverPhoto and photos in that order, and the Parcel constructor
 * must read them back in the same order.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.utils.GalleryObject;

import java.util.ArrayList;

public class AlbumEntry implements Parcelable, GalleryObject{

    public int bucketId;
    public String bucketName;
    public PhotoEntry coverPhoto;
    /**
     * Starts empty under both public constructors, so addPhoto can append at once; the Parcel
     * constructor replaces it with a new list built from the parcel.
     */
    public ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();

    public AlbumEntry(){
    }

    /**
     * Appends without any check, so the same entry, or null, can be added more than once.
     */
    public void addPhoto(PhotoEntry photoEntry) {
        photos.add(photoEntry);
    }

    @Override
    public ListItemType getType() {
        return ListItemType.ALBUM_ENTRY;
    }

    @Override
    public String toString() {
        return "AlbumEntry{" +
                "bucketId=" + bucketId +
                ", bucketName='" + bucketName + '\'' +
                ", coverPhoto=" + coverPhoto +
                ", photos=" + photos+
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bucketId);
        dest.writeString(this.bucketName);
        // writeParcelable stores the class name with the data, which is why the reading side
        // passes PhotoEntry's class loader.
        dest.writeParcelable(this.coverPhoto, flags);
        dest.writeTypedList(this.photos);
    }

    protected AlbumEntry(Parcel in) {
        this.bucketId = in.readInt();
        this.bucketName = in.readString();
        this.coverPhoto = in.readParcelable(PhotoEntry.class.getClassLoader());
        this.photos = in.createTypedArrayList(PhotoEntry.CREATOR);
    }

    public static final Parcelable.Creator<AlbumEntry> CREATOR = new Parcelable.Creator<AlbumEntry>() {
        @Override
        public AlbumEntry createFromParcel(Parcel source) {
            return new AlbumEntry(source);
        }

        @Override
        public AlbumEntry[] newArray(int size) {
            return new AlbumEntry[size];
        }
    };

    public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.coverPhoto = coverPhoto;
    }
}
