/*
 * Abstract base that gives subclasses the PHOTO_ENTRY list type and a describeContents of 0,
 * leaving writeToParcel for each concrete subclass.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.ListItemType;
import com.zalrebex.zangi.core.utils.GalleryObject;

public abstract class BasePhotoAndVideoEntry implements Parcelable, GalleryObject{

    @Override
    public ListItemType getType() {
        return ListItemType.PHOTO_ENTRY;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
