/*
 * Carries one media plugin result, made of a stream id, a media type and a status, across a
 * broadcast. post wraps it in an Intent with the action ACTION_MEDIA_PLUGIN_EVENT. Receivers get
 * it back through CREATOR, which calls the Parcel constructor. The fields travel as strings in a
 * fixed order: stream id, media type name, status name.
 */
package com.zalrebex.zangi.core.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.media.MediaType;

import java.math.BigInteger;

/**
 * Result of a media plugin operation (prepare, start, pause, stop) on one stream.
 */
public class ZangiMediaPluginEventArgs extends EventArgs {

    private static final String CLASS_NAME = ZangiMediaPluginEventArgs.class.getCanonicalName();
    /**
     * Built from the canonical class name, so the action string belongs to this class alone.
     */
    public static final String ACTION_MEDIA_PLUGIN_EVENT = CLASS_NAME + ".ACTION_MEDIA_PLUGIN_EVENT";
    private BigInteger streamId;
    private MediaType mediaType;
    private MediaPluginStatus status;

    public ZangiMediaPluginEventArgs(BigInteger streamId, MediaType mediaType, MediaPluginStatus status) {
        this.streamId = streamId;
        this.mediaType = mediaType;
        this.status = status;
    }

    /**
     * Broadcasts the args under ACTION_MEDIA_PLUGIN_EVENT, as an Intent extra under EXTRA_ARGS.
     */
    public static void post(ZangiMediaPluginEventArgs args) {
        Intent intent = new Intent(ACTION_MEDIA_PLUGIN_EVENT);
        intent.putExtra(EventArgs.EXTRA_ARGS, args);
        MainApplication.Companion.getContext().sendBroadcast(intent);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        String id = in.readString();
        // A null id is written as a null string and read back as null; any other id round-trips
        // through its decimal form, for example "12345".
        this.streamId = id == null ? null : new BigInteger(id);
        // valueOf throws IllegalArgumentException for a name this enum lacks and
        // NullPointerException for null.
        this.mediaType = MediaType.valueOf(MediaType.class, in.readString());
        this.status = MediaPluginStatus.valueOf(MediaPluginStatus.class, in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in readFromParcel.
        dest.writeString(this.streamId == null ? null : this.streamId.toString());
        // mediaType and status must not be null, since toString on null throws here.
        dest.writeString(this.mediaType.toString());
        dest.writeString(this.status.toString());
    }

    public static final Parcelable.Creator<ZangiMediaPluginEventArgs> CREATOR = new Parcelable.Creator<ZangiMediaPluginEventArgs>() {
        public ZangiMediaPluginEventArgs createFromParcel(Parcel in) {
            return new ZangiMediaPluginEventArgs(in);
        }

        public ZangiMediaPluginEventArgs[] newArray(int size) {
            return new ZangiMediaPluginEventArgs[size];
        }
    };

    public ZangiMediaPluginEventArgs(Parcel in) {
        super(in);
    }
}
