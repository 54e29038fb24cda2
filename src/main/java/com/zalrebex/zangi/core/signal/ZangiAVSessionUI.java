/*
 * Carries the details of one call to the UI as a Parcelable: ids, users, flags, a timestamp, and
 * call information kept as a JSON string. getCallInfo() turns that string into a CallInfo on
 * demand. writeToParcel and the Parcel constructor write and read the fields in one fixed order,
 * so the two must change together.
 */
package com.zalrebex.zangi.core.signal;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ZangiAVSessionUI implements Parcelable {

    protected static  String TAG = ZangiAVSessionUI.class.getSimpleName();

    private String sessionId = null;
    private String remoteUser = null;
    private String localUser = null;
    /**
     * Boxed, so it can be null; shouldCloseOnTimeout() treats null as false, but writeToParcel
     * unboxes it and needs a non-null value.
     */
    private Boolean accepted = false;
    /**
     * Unboxed by writeToParcel, so it must be set before parceling; reading from a Parcel always
     * yields a non-null value.
     */
    private Long timestamp;
    private String callInfoJson = null;
    private boolean videoCall = false;
    private boolean audioOnly = false;
    private String callTag = null;
    private boolean screenSharing = false;

    public ZangiAVSessionUI() {
        super();
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public CallInfo getCallInfo() {
        ObjectMapper objectMapper = new ObjectMapper();
        CallInfo info = null;

        // A new ObjectMapper is built on each call; any exception while parsing is logged with the
        // raw JSON and yields null, so callers must check the result.
        try {
            info = objectMapper.readValue(callInfoJson, new TypeReference<CallInfo>() {
            });
        } catch (Exception e) {
            Logger.info(TAG, "CALL INFO FAIL!!!!!" + callInfoJson);
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
        }
        return info;
    }

    /**
     * A call that times out after it was accepted is closed; before that the unavailable screen
     * is shown.
     */
    public boolean shouldCloseOnTimeout() {
        return Boolean.TRUE.equals(accepted);
    }

    public String getCallTag() {
        return callTag;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public boolean isScreenSharing() {
        return screenSharing;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setScreenSharing(boolean screenSharing) {
        this.screenSharing = screenSharing;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSessionId(String callId) {
        this.sessionId = callId;
    }

    public void setCallInfoJson(String callInfo) {
        this.callInfoJson = callInfo;
    }

    public void setCallTag(String tag) {
        this.callTag = tag;
    }

    public void setLocalUser(String localAddress) {
        this.localUser = localAddress;
    }

    public void setRemoteUser(String remoteAddress) {
        this.remoteUser = remoteAddress;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ZangiAVSessionUI(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // The order must match writeToParcel exactly: four strings, four flag bytes, the
        // timestamp, then the tag.
        sessionId = in.readString();
        remoteUser = in.readString();
        localUser = in.readString();
        callInfoJson = in.readString();
        // Booleans travel as single bytes: 1 reads as true and any other value as false.
        videoCall = in.readByte() == 1;
        accepted = in.readByte() == 1;
        audioOnly = in.readByte() == 1;
        screenSharing = in.readByte() == 1;
        timestamp = in.readLong();
        callTag = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(remoteUser);
        dest.writeString(localUser);
        dest.writeString(callInfoJson);
        dest.writeByte((byte) (videoCall ? 1 : 0));
        dest.writeByte((byte) (accepted ? 1 : 0));
        dest.writeByte((byte) (audioOnly ? 1 : 0));
        dest.writeByte((byte) (screenSharing ? 1 : 0));
        dest.writeLong(timestamp);
        dest.writeString(callTag);
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to size arrays of them.
     */
    public static final Creator<ZangiAVSessionUI> CREATOR = new Creator<ZangiAVSessionUI>() {

        @Override
        public ZangiAVSessionUI createFromParcel(Parcel in) {
            return new ZangiAVSessionUI(in);
        }

        @Override
        public ZangiAVSessionUI[] newArray(int size) {
            return new ZangiAVSessionUI[size];
        }
    };
}
