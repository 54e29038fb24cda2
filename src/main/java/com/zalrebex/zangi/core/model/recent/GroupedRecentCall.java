/*
 * Builds one call-log row. A caller copies the header fields (number, name, status, date,
 * duration, group) onto the row and appends each of the row's calls with addCall, in the order
 * given. Email is not stored on the row; it is read from and written to the row's calls. Join
 * state is checked against the live CallSession.
 */
package com.zalrebex.zangi.core.model.recent;

import android.text.TextUtils;

import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.signal.CallSession;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the call log: consecutive calls with the same person (or group) on one day, headed
 * by the first of them.
 */
public class GroupedRecentCall {
    private String number;
    private String e164Number;
    private String name;
    private String callId;
    private CallStatus status;
    private long date;
    private String dateString;
    private long duration;
    private ZangiGroup groupInfo;
    private String recentKey;
    /**
     * Final, and filled only by addCall, in add order. getItems hands out this live list, so
     * changes a caller makes to it show in getCallCount and getDisplayEmail.
     */
    private final List<RecentCall> items = new ArrayList<>();

    public void addCall(RecentCall call) {
        items.add(call);
    }

    public List<RecentCall> getItems() {
        return items;
    }

    public int getCallCount() {
        return items.size();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getE164Number() {
        return e164Number;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The number to show and call: the E.164 form when known.
     */
    public String getDisplayNumber() {
        // Falls back to the raw number when e164Number is null or "". For example, e164 null and
        // number "0991" give "0991".
        return TextUtils.isEmpty(e164Number) ? number : e164Number;
    }

    /**
     * The email of the row's calls, if any.
     */
    public String getDisplayEmail() {
        // The first call in list order with a non-empty email wins. A row with no calls, or none
        // with an email, gives null.
        for (RecentCall call : items) {
            if (!TextUtils.isEmpty(call.getEmail())) {
                return call.getEmail();
            }
        }
        return null;
    }

    public String getEmail() {
        return getDisplayEmail();
    }

    /**
     * Writes only to the calls already in the row. A call added later keeps its own email. On an
     * empty row nothing is stored, so getEmail still gives null.
     */
    public void setEmail(String email) {
        for (RecentCall call : items) {
            call.setEmail(email);
        }
    }

    /**
     * The caller's identity besides the number: the email.
     */
    public String getIdentity() {
        return getDisplayEmail();
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public CallStatus getStatus() {
        return status;
    }

    public void setStatus(CallStatus status) {
        this.status = status;
    }

    /**
     * Reads the same field as getStatus; likewise getGroup reads groupInfo.
     */
    public CallStatus getCallStatus() {
        return status;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Returns the string given to setDateString, not one derived from date.
     */
    public String getDateTime() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public ZangiGroup getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(ZangiGroup groupInfo) {
        this.groupInfo = groupInfo;
    }

    public ZangiGroup getGroup() {
        return groupInfo;
    }

    public String getRecentKey() {
        return recentKey;
    }

    public void setRecentKey(String recentKey) {
        this.recentKey = recentKey;
    }

    public boolean isCallOut() {
        return status == CallStatus.CALL_OUT;
    }

    public boolean isConferenceCall() {
        // Counts as a conference when a group is attached, or when the status is any of the three
        // group statuses, even with no group set.
        return groupInfo != null || status == CallStatus.GROUP_INCOMING || status == CallStatus.GROUP_OUTGOING
                || status == CallStatus.MISSED_GROUP_CALL;
    }

    /**
     * Whether the call of this row is the one going on now.
     */
    public boolean isActiveCall() {
        CallSession session = CallSession.findActiveSession();
        // False when no session is active or this row has no callId. Otherwise the ids must match
        // exactly.
        return session != null && callId != null && callId.equals(session.getCallId());
    }

    /**
     * A group call that has not ended and that I am not in.
     */
    public boolean isJoinAvailable() {
        // Rows that are not conferences, the call in progress, and empty rows are never joinable.
        if (!isConferenceCall() || isActiveCall() || items.isEmpty()) {
            return false;
        }
        // Only the first call is checked. If its endDate is still 0, the call counts as ongoing
        // and the row is joinable.
        return !items.get(0).hasEndDate();
    }
}
