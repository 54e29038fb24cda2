/*
 * Registration outcome payload holding a RegistrationState, a short code and a message. It is
 * written to and read from a Parcel in the order state, code, message.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationEventArgs extends EventArgs {

    private RegistrationState state;
    private short code;
    private String message;

    public RegistrationEventArgs(RegistrationState state, short code, String message) {
        this.state = state;
        this.code = code;
        this.message = message;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        this.state = RegistrationState.valueOf(RegistrationState.class, in.readString());
        // Parcel has no short reader, so the code travels as an int. A value such as -5 widens and
        // narrows back unchanged.
        this.code = (short) in.readInt();
        this.message = in.readString();
    }

    public RegistrationState getState() {
        return this.state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.state.toString());
        dest.writeInt((int)this.code);
        dest.writeString(this.message);
    }

    public static final Parcelable.Creator<RegistrationEventArgs> CREATOR = new Parcelable.Creator<RegistrationEventArgs>() {

        public RegistrationEventArgs createFromParcel(Parcel in) {
            return new RegistrationEventArgs(in);
        }

        public RegistrationEventArgs[] newArray(int size) {
            return new RegistrationEventArgs[size];
        }

    };

    /**
     * readFromParcel fills state, code and message during super(in). These fields must keep no
     * initializers, or those would overwrite the parsed values.
     */
    public RegistrationEventArgs(Parcel in) {
        super(in);
    }
}
