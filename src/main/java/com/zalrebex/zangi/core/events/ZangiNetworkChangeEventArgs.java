/*
 * Network change payload carrying one ConnectionEvent. It goes into a Parcel as the constant's
 * name and comes back through valueOf.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

public class ZangiNetworkChangeEventArgs extends EventArgs {

    private static final String CLASS_NAME = InviteEventArgs.class.getCanonicalName();
    public static final String ACTION_NETWORK_CHANGE_EVENT = CLASS_NAME + ".ACTION_NETWORK_CHANGE_EVENT";
    private ConnectionEvent type;

    public ZangiNetworkChangeEventArgs(ConnectionEvent type) {
        this.type = type;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // A type missing from the Parcel, or not matching a ConnectionEvent name, makes valueOf
        // throw.
        this.type = ConnectionEvent.valueOf(ConnectionEvent.class, in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type.toString());
    }

    public static final Parcelable.Creator<ZangiNetworkChangeEventArgs> CREATOR = new Parcelable.Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs(in);
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };

    /**
     * The only way to rebuild an instance; type is set by readFromParcel inside super(in).
     */
    public ZangiNetworkChangeEventArgs(Parcel in) {
        super(in);
    }
}
