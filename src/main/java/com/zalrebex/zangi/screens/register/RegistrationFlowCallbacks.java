package com.zalrebex.zangi.screens.register;

/**
 * Counterpart keyed by LoginViaNikeNameActivity.Screen, implemented by LoginViaNikeNameActivity;
 * GettingStartedFragment calls only gettingStartedEnded. Written with getters and setters so
 * Kotlin screens can use either the property or the call form.
 */
public interface RegistrationFlowCallbacks {
    void setUserData(String regionCode, String countryCode, String countryName, String userNumber, String userEmail);
    String getNikeName();
    void setNikeName(String nikeName);
    void setRegistrationObject(RegistrationObject registrationObject);
    void backFromPinScreen(LoginViaNikeNameActivity.Screen screen);
    void changeNumberOrEmailInFromPinScreen(LoginViaNikeNameActivity.Screen screen);
    void showScreen(LoginViaNikeNameActivity.Screen screen);
    void setForgotPassword(boolean forgotPassword);
    void setIsCreateAccount(boolean isCreateAccount);
    void gettingStartedEnded();
    String getRegionCode();
    String getEmail();
    void setEmail(String email);
    void setConfigureEmail(String configEmail);
    String getToken();
    void setToken(String token);
}
