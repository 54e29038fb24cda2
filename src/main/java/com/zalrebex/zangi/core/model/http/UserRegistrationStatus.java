package com.zalrebex.zangi.core.model.http;

/**
 * Whether a number is registered and whether its account has a password.
 */
public class UserRegistrationStatus {
    private Boolean userExist;
    private Boolean passwordExist;

    public Boolean getUserExist() {
        return userExist;
    }

    public Boolean getPasswordExist() {
        return passwordExist;
    }
}
