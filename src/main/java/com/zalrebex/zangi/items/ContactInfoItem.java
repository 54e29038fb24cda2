package com.zalrebex.zangi.items;

import android.graphics.Bitmap;

/**
 * Data handed to the add/edit contact screen to prefill it: the names and the avatar.
 */
public class ContactInfoItem {
    private String firstName;
    private String lastName;
    private Bitmap avatar;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }
}
