/*
 * Describes one gallery video: bucket, id, capture time, path, duration and description, plus
 * screen state for position, selection count and file existence. writeToParcel and the Parcel
 * constructor handle bucketId, videoId, dateTaken, path and description in that fixed order;
 * duration, positionX, selectedItemsCount and isFileExist are not written, so an unparceled copy
 * holds 0, -1, -1 and false for them.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.utils.GalleryObject;

public class VideoEntry implements Parcelable, GalleryObject {

    public int bucketId;
    public int videoId;
    public long dateTaken;

    /**
     * Set only by the five-argument constructor or setDuration; every other constructor leaves it
     * at 0.
     */
    private long mDuration;

    public String path;
    private String description = "";

    public float positionX = -1;
    public int selectedItemsCount = -1;
    private boolean isFileExist;

    /**
     * Sets only the path; bucketId, videoId, dateTaken and duration stay 0 and description stays
     * empty.
     */
    public VideoEntry(String uri){
        this.path=uri;
    }

    public boolean isFileExist() {
        return isFileExist;
    }

    public void setFileExist(boolean fileExist) {
        isFileExist = fileExist;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public ListItemType getType() {
        return ListItemType.VIDEO_ENTRY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bucketId);
        dest.writeInt(this.videoId);
        dest.writeLong(this.dateTaken);
        dest.writeString(this.path);
        dest.writeString(this.description);
    }

    /**
     * Same as the five-argument form with duration left at 0, which setDuration can fill in later.
     */
    public VideoEntry(int bucketId, int videoId, long dateTaken, String path) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
    }

    public VideoEntry(int bucketId, int videoId, long dateTaken, String path, long duration) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
        mDuration = duration;
    }


    protected VideoEntry(Parcel in) {
        this.bucketId = in.readInt();
        this.videoId = in.readInt();
        this.dateTaken = in.readLong();
        this.path = in.readString();
        // Read last to match writeToParcel, which writes description right after path.
        this.description = in.readString();
    }

    public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
        @Override
        public VideoEntry createFromParcel(Parcel source) {
            return new VideoEntry(source);
        }

        @Override
        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }
}
