/*
 * Declares what registration screens need from their host: toolbar control (title, back icon,
 * visibility, confirm menu item), the values entered so far (country, number, email, password and
 * several flags), and moving between RegistrationActivity steps.
 */
package com.zalrebex.zangi.screens.register;

import android.view.MenuItem;

import com.zalrebex.zangi.actions.ActivityNavigation;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;

import java.util.List;

/**
 * Shared registration state and step navigation. CreatePasswordFragment reaches it through its
 * RegistrationActivity host. Written with getters and setters so Kotlin screens can use either
 * the property or the call form.
 */
public interface RegistrationNavigator {
    void setTitle(int stringId);
    /**
     * Boxed Boolean can hold null; unboxing a null in Java throws NullPointerException, unlike the
     * primitive boolean getters such as getToolbarVisibility.
     */
    Boolean getBackIconVisibility();
    void setBackIconVisibility(Boolean visible);
    boolean getToolbarVisibility();
    void setToolbarVisibility(boolean visible);
    List<VirtualNetwork> getVirtualNetworkList();
    void setVirtualNetworkList(List<VirtualNetwork> virtualNetworkList);
    Boolean getIsAutoPinSuccessful();
    void setIsAutoPinSuccessful(Boolean isSuccessful);
    boolean isNewUser();
    void setIsNewUser(Boolean isNewUser);
    Boolean getSignInWithPassword();
    void setSignInWithPassword(boolean value);
    void setIsGeneratedPassword(boolean value);
    String getCountryName();
    void setCountryName(String name);
    String getCountryIso();
    void setCountryIso(String iso);
    String getCountryCode();
    void setCountryCode(String code);
    String getUserID();
    String getUserNumber();
    void setUserNumber(String number);
    String getPassword();
    void setPassword(String password);
    String getUserEmail();
    void setUserEmail(String email);
    boolean getIsForgetPassword();
    void setIsForgetPassword(boolean value);
    boolean getForgotBtnClickToBack();
    /**
     * Without a set prefix, Kotlin sees getForgotBtnClickToBack as a read-only property, so writes
     * go through this call.
     */
    void forgotBtnClickToBack(Boolean value);
    boolean isPasswordManuallyMode();
    void setPasswordManuallyMode(boolean isManuallyMode);
    MenuItem getConfirmButton();
    void setConfirmButton(MenuItem confirmItem);
    void gettingStartedEnded();
    void finishActivityWithResult(Integer resultCode, ActivityNavigation activityNavigation);
    boolean back();

    /**
     * Steps are identified by RegistrationActivity.RegistrationStep values; show and goBackTo both
     * take one, and goBackTo reports a boolean result.
     */
    void show(RegistrationActivity.RegistrationStep step);
    boolean goBackTo(RegistrationActivity.RegistrationStep step);
}
