/*
 * Invite event payload holding text, an event type, a media type and a recipient. writeToParcel
 * stores the four values as strings in a fixed order, and the Parcel constructor, through
 * EventArgs, has readFromParcel read them back in that same order. The two enums are stored by
 * name.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.media.MediaType;

public class InviteEventArgs extends EventArgs {

    private InviteEventType type;
    private MediaType mediaType;
    private String recipient;
    private String text;

    public InviteEventArgs(String text, InviteEventType type, MediaType mediaType, String recipient) {
        this.text = text;
        this.type = type;
        this.mediaType = mediaType;
        this.recipient = recipient;
    }

    /**
     * The read order must match the writes: text, type, mediaType, recipient. valueOf throws for a
     * null or unknown name.
     */
    @Override
    protected void readFromParcel(Parcel in) {
        this.text = in.readString();
        this.type = InviteEventType.valueOf(InviteEventType.class, in.readString());
        this.mediaType = MediaType.valueOf(MediaType.class, in.readString());
        this.recipient = in.readString();
    }

    public InviteEventType getType() {
        return this.type;
    }

    public MediaType getMediaType() {
        return this.mediaType;
    }

    public String getRecipient() {
        return this.recipient;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeString(this.type.toString());
        dest.writeString(this.mediaType.toString());
        dest.writeString(this.recipient);
    }

    public static final Parcelable.Creator<InviteEventArgs> CREATOR = new Parcelable.Creator<InviteEventArgs>() {

        public InviteEventArgs createFromParcel(Parcel in) {
            return new InviteEventArgs(in);
        }

        public InviteEventArgs[] newArray(int size) {
            return new InviteEventArgs[size];
        }

    };

    /**
     * The fields have no initializers. A default added to them would run after super(in) and
     * replace the values just parsed.
     */
    public InviteEventArgs(Parcel in) {
        super(in);
    }
}
