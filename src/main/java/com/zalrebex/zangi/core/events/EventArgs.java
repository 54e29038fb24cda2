/*
 * Base for the event payloads. Each subclass writes its fields to a Parcel and reads them back
 * through readFromParcel.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class EventArgs implements Parcelable {
    public static final String EXTRA_ARGS = "com.zalrebex.elloapp.EXTRA_" + EventArgs.class.getCanonicalName();

    public EventArgs() {

    }

    /**
     * Runs the subclass's readFromParcel during construction, before the subclass's own
     * constructor body.
     */
    protected EventArgs(Parcel in) {
        readFromParcel(in);
    }

    protected abstract void readFromParcel(Parcel in);

    @Override
    public int describeContents() {
        return 0;
    }
}
