/*
 * Call UI event payload holding text, a CallUiEventType, a contact name, a recipient and an
 * optional ZangiAVSessionUI. It is written to and read from a Parcel in a fixed field order, with
 * the session nested as a Parcelable. getUiType and getEventType return the same field.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

public class ZangiUIEventArgs extends EventArgs {

    /**
     * The same key as EventArgs.EXTRA_ARGS, so extras written under either name are found under
     * the other.
     */
    public static final String EXTRA_UI_ARGS  = EventArgs.EXTRA_ARGS;

    private CallUiEventType uiType;
    private String contactName;
    private String recipient;
    private String text;
    private ZangiAVSessionUI session;

    public ZangiUIEventArgs(String text, CallUiEventType uiType, String contactName, String recipient, ZangiAVSessionUI session) {
        this.text = text;
        this.uiType = uiType;
        this.contactName = contactName;
        this.recipient = recipient;
        this.session = session;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads in write order. The session is unpacked with ZangiAVSessionUI's class loader so
        // its Parcelable creator can be found.
        this.text = in.readString();
        this.uiType = CallUiEventType.valueOf(CallUiEventType.class, in.readString());
        this.contactName = in.readString();
        this.recipient = in.readString();
        this.session = (ZangiAVSessionUI)in.readParcelable(ZangiAVSessionUI.class.getClassLoader());
    }

    public ZangiAVSessionUI getSession() {
        return this.session;
    }

    public CallUiEventType getUiType() {
        return this.uiType;
    }

    /**
     * Alias of getUiType, returning the same uiType value.
     */
    public CallUiEventType getEventType() {
        return this.uiType;
    }

    public String getRecipient() {
        return this.recipient;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // uiType must be non-null; session may be null, since writeParcelable records null and
        // readParcelable returns it.
        dest.writeString(this.text);
        dest.writeString(this.uiType.toString());
        dest.writeString(this.contactName);
        dest.writeString(this.recipient);
        dest.writeParcelable(this.session, flags);
    }

    public static final Parcelable.Creator<ZangiUIEventArgs> CREATOR = new Parcelable.Creator<ZangiUIEventArgs>() {

        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }

    };

    /**
     * super(in) calls readFromParcel, which assigns all five fields, including a session that may
     * be null.
     */
    public ZangiUIEventArgs(Parcel in) {
        super(in);
    }
}
