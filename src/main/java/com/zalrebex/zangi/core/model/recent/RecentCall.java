/*
 * Records one call as a mutable bean that the log fills through setters. Several accessor pairs
 * share one field: date and startTime, endDate and endTime, networkCallName and callName, and
 * group with its aliases. getDuration and getKey are computed on each read, so they follow later
 * changes to the fields they use. setNormalizedNumber also fills e164Number when that is empty.
 */
package com.zalrebex.zangi.core.model.recent;

import android.text.TextUtils;

import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;

/**
 * One call in the call log: who, when it began, connected and ended, how it went, and the group
 * or virtual network it belonged to.
 */
public class RecentCall {
    private long id;
    /**
     * A new call counts as OUTGOING until a status is set.
     */
    private CallStatus status = CallStatus.OUTGOING;
    private long date;
    /**
     * Where date marks the start, startDate marks the connection and endDate the end. 0 means not
     * yet for either.
     */
    private long startDate;
    private long endDate;
    /**
     * -1 marks the duration as not set, so getDuration works it out from the dates. A set 0 is
     * returned as 0.
     */
    private long duration = -1;
    private String number;
    private String normalizedNumber;
    private String email;
    private String e164Number;
    private String contactName;
    /**
     * -1 until setCallTraffic is called.
     */
    private int callTraffic = -1;
    private String callId;
    /**
     * A boxed Long, so it stays null until set.
     */
    private Long networkId;
    private String networkCallName;
    private boolean backTermination;
    private ZangiGroup group;
    private String roomName;
    private MediaType mediaType;
    private String sessionId;
    private boolean tagged;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public CallStatus getStatus() {
        return status;
    }

    public void setStatus(CallStatus status) {
        this.status = status;
    }

    /**
     * When the call began (wall clock, ms).
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Same field as getDate; setStartTime overwrites it.
     */
    public long getStartTime() {
        return date;
    }

    public void setStartTime(long startTime) {
        this.date = startTime;
    }

    /**
     * When the call connected; 0 while it has not.
     */
    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public boolean isConnected() {
        return startDate > 0;
    }

    public long getEndTime() {
        return endDate;
    }

    public void setEndTime(long endTime) {
        this.endDate = endTime;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public boolean hasEndDate() {
        return endDate > 0;
    }

    /**
     * The talk time in ms: the set value, else from connection to end, else from start to end.
     */
    public long getDuration() {
        // Example: with duration -1, startDate 1000 and endDate 61000, the result is 60000.
        if (duration >= 0) {
            return duration;
        }
        if (endDate > 0 && startDate > 0) {
            return endDate - startDate;
        }
        // Without a connection time, the result is counted from the start. With date 5000 and
        // endDate 3000 this gives max(0, -2000) = 0. The connected branch above has no such floor.
        if (endDate > 0 && date > 0) {
            return Math.max(0, endDate - date);
        }
        // A call with no endDate yet reads as 0.
        return 0;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
        // Fills e164Number only when it is empty, so an E.164 number set earlier wins. A later
        // setE164Number still overwrites it.
        if (TextUtils.isEmpty(e164Number)) {
            this.e164Number = normalizedNumber;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getE164Number() {
        return e164Number;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * The caller's account name as the missed-call push carries it: the email, else the number.
     */
    public String getUserName() {
        // With email null and number "123", the result is "123".
        return TextUtils.isEmpty(email) ? number : email;
    }

    public int getCallTraffic() {
        return callTraffic;
    }

    public void setCallTraffic(int callTraffic) {
        this.callTraffic = callTraffic;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public Long getNetworkId() {
        return networkId;
    }

    public void setNetworkId(Long networkId) {
        this.networkId = networkId;
    }

    public String getNetworkCallName() {
        return networkCallName;
    }

    public void setNetworkCallName(String networkCallName) {
        this.networkCallName = networkCallName;
    }

    /**
     * The virtual network's name for the call.
     */
    public void setCallName(String callName) {
        this.networkCallName = callName;
    }

    public boolean isBackTermination() {
        return backTermination;
    }

    public void setBackTermination(boolean backTermination) {
        this.backTermination = backTermination;
    }

    public ZangiGroup getGroup() {
        return group;
    }

    public void setGroup(ZangiGroup group) {
        this.group = group;
    }

    /**
     * Another alias of group, as are getGroupInfo and setGroupFiled.
     */
    public ZangiGroup getGroupFiled() {
        return group;
    }

    public void setGroupFiled(ZangiGroup group) {
        this.group = group;
    }

    public ZangiGroup getGroupInfo() {
        return group;
    }

    public String getGroupUid() {
        // Null without a group; otherwise whatever the group's getFiledUid returns.
        return group == null ? null : group.getFiledUid();
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public boolean isGroupCall() {
        // A room name alone, with no group, is enough to count as a group call.
        return group != null || !TextUtils.isEmpty(roomName);
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    /**
     * The key calls of one person share in the call log: number (E.164 when known) and email.
     */
    public String getKey() {
        // Examples: e164 "+1555" with email null gives "+1555|", and e164 empty with number "555"
        // and email "a@b" gives "555|a@b". All null gives "|". The same person seen with and
        // without an E.164 number gets two different keys.
        String n = TextUtils.isEmpty(e164Number) ? number : e164Number;
        return (n == null ? "" : n) + "|" + (email == null ? "" : email);
    }

    public String getRecentKey() {
        // Computed on each read, not stored.
        return getKey();
    }
}
