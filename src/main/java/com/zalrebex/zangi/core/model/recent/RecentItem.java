package com.zalrebex.zangi.core.model.recent;

import android.text.TextUtils;

/**
 * A missed call as its notification shows it: title ("Missed call", ...), the caller's number and
 * name.
 */
public class RecentItem {
    private String title;
    private String subtitle;
    private String name;
    private String alias;
    private String number;
    private String email;
    private long date;
    private boolean isConference;
    private String notificationText;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The kind of notification: its title.
     */
    public String getType() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name shown: empty when no name was found for the caller, so readers fall back to the jid.
     */
    public String getDisplayName() {
        return name != null ? name : "";
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isConference() {
        return isConference;
    }

    public void setConference(boolean conference) {
        isConference = conference;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    /**
     * The caller's number as shown ("+..."): the number, else the subtitle.
     */
    public String getPhoneNumber() {
        return number != null ? number : subtitle;
    }

    public String getJid() {
        String phone = getPhoneNumber();
        return phone == null ? "" : phone;
    }

    /**
     * A caller without a number cannot be called back.
     */
    public boolean isHidden() {
        return TextUtils.isEmpty(getJid().replace("+", ""));
    }
}
