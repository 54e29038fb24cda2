package com.zalrebex.zangi.core.model.http;

/**
 * One entry of a user check: the account's user name, nickname and public profile.
 */
public class ResultBody {
    private String username;
    private String nickname;
    private String email;
    private ProfileInfo profileInfo;

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public ProfileInfo getProfileInfo() {
        return profileInfo;
    }
}
