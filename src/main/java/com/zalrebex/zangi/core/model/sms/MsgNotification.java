/*
 * Carries a message notification's data across Android component or process boundaries as a
 * Parcelable. The parcel constructor reads fields in exactly the order writeToParcel writes them.
 * Adding, removing or reordering a field therefore means changing both methods together, or every
 * later field will be read wrongly. The message travels as a Serializable, and the offline list
 * goes through writeList.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * What a message notification shows and opens: the chat's jid, the sender's display data, the
 * text, and the message itself (with any messages received while offline).
 */
public class MsgNotification implements Parcelable {
    private String jid;
    private String displayName;
    private String displayNumber;
    private String displayEmail;
    private String message;
    private boolean group;
    /**
     * Time of the notification; the name is spelled as it is.
     */
    private long timesTamp;
    private ZangiMessage realMessage;
    private List<ZangiMessage> offlineMessageList;

    public MsgNotification() {
    }

    protected MsgNotification(Parcel in) {
        jid = in.readString();
        displayName = in.readString();
        displayNumber = in.readString();
        displayEmail = in.readString();
        message = in.readString();
        // The boolean travels as the int 1 or 0. Any other int reads back as false.
        group = in.readInt() == 1;
        timesTamp = in.readLong();
        // readSerializable returns Object, hence the cast. A null message written comes back as
        // null.
        realMessage = (ZangiMessage) in.readSerializable();
        // ZangiMessage's class loader is used to resolve the elements. The result is a new
        // ArrayList, not the list that was written, and a null list comes back as null.
        offlineMessageList = in.readArrayList(ZangiMessage.class.getClassLoader());
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public long getTimesTamp() {
        return timesTamp;
    }

    public void setTimesTamp(long timesTamp) {
        this.timesTamp = timesTamp;
    }

    public ZangiMessage getRealMessage() {
        return realMessage;
    }

    public void setRealMessage(ZangiMessage realMessage) {
        this.realMessage = realMessage;
    }

    public List<ZangiMessage> getOfflineMessageList() {
        return offlineMessageList;
    }

    public void setOfflineMessageList(List<ZangiMessage> offlineMessageList) {
        this.offlineMessageList = offlineMessageList;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(displayName);
        dest.writeString(displayNumber);
        dest.writeString(displayEmail);
        dest.writeString(message);
        dest.writeInt(group ? 1 : 0);
        dest.writeLong(timesTamp);
        dest.writeSerializable(realMessage);
        dest.writeList(offlineMessageList);
    }

    /**
     * Android finds this by the name CREATOR to rebuild instances. newArray is used when a whole
     * array is unparcelled.
     */
    public static final Creator<MsgNotification> CREATOR = new Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel in) {
            return new MsgNotification(in);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };
}
