package com.zalrebex.zangi.core.model.http;

/**
 * A user's profile as the back end stores it: names and avatar.
 */
public class UserProfileObject {
    private String firstName;
    private String lastName;
    private String img;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImg() {
        return img;
    }
}
