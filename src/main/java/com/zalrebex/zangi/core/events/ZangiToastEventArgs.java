/*
 * Toast request payload carrying one ToastType. It is parcelled as the constant's string and
 * restored with valueOf.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

public class ZangiToastEventArgs extends EventArgs {

    private static final String CLASS_NAME = ZangiToastEventArgs.class.getCanonicalName();
    public static final String ACTION_TOAST_EVENT = CLASS_NAME + ".ACTION_TOAST_EVENT";
    private ToastType toastType;

    @Override
    protected void readFromParcel(Parcel in) {
        // toastType is only ever assigned here, so the Parcel must hold a valid ToastType name.
        this.toastType = ToastType.valueOf(ToastType.class, in.readString());
    }

    public ToastType getToastType() {
        return toastType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.toastType.toString());
    }

    public static final Parcelable.Creator<ZangiToastEventArgs> CREATOR = new Parcelable.Creator<ZangiToastEventArgs>() {
        public ZangiToastEventArgs createFromParcel(Parcel in) {
            return new ZangiToastEventArgs(in);
        }

        public ZangiToastEventArgs[] newArray(int size) {
            return new ZangiToastEventArgs[size];
        }
    };

    /**
     * The Parcel constructor is the only constructor declared. The toast type comes solely from
     * parcelled data.
     */
    public ZangiToastEventArgs(Parcel in) {
        super(in);
    }

}
