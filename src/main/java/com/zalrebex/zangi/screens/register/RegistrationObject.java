package com.zalrebex.zangi.screens.register;

/**
 * What a registration step has entered so far, kept (as JSON under "REGISTRATION_OBJACT") so an
 * interrupted PIN step can resume. Screens read the same values under several names; each group
 * of getters below returns one field.
 */
public class RegistrationObject {

    private final String userNumber;
    private final String userEmail;
    private final String userId;
    private final String countryCode;
    private final String countryIso;
    private final Boolean newUser;
    private final String countryName;

    public RegistrationObject(String userNumber, String userEmail, String userId, String countryCode,
                              String countryIso, Boolean newUser, String countryName) {
        this.userNumber = userNumber;
        this.userEmail = userEmail;
        this.userId = userId;
        this.countryCode = countryCode;
        this.countryIso = countryIso;
        this.newUser = newUser;
        this.countryName = countryName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getNumber() {
        return userNumber;
    }

    public String getPhoneNumber() {
        return userNumber;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getEmail() {
        return userEmail;
    }

    public String getUserId() {
        return userId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getRegionCode() {
        return countryIso;
    }

    public Boolean isNewUser() {
        return newUser;
    }

    public Boolean getEmailEnabled() {
        return newUser;
    }

    public Boolean getCanResend() {
        return newUser;
    }

    public String getCountryName() {
        return countryName;
    }
}
