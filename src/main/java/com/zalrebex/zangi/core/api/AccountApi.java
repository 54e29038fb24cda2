package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.interfaces.ResultCallback;

/**
 * Results are delivered through ResultCallback rather than return values. This interface is not
 * Startable; it declares its own start and stop.
 */
public interface AccountApi {

   /**
    * The argument order here is code, then number. checkNumberV3 takes number, then code.
    */
   void checkNumber(String code, String number, ResultCallback callback);

   void checkNumberV3(String number, String code, String mode, ResultCallback callback);

   /**
    * Many adjacent String parameters mean that swapped arguments still compile. setVerify uses a
    * different order for the same fields.
    */
   void checkPinCode(String deviceId, String inviteCode, String pin, String device_name, String fcmToken, String os_name, String os_version, String number, String fcmAppName, String inviteNickname, String number_prefix, Boolean use_ussd, String otp, String lock_number, String carrier, boolean showCaptcha, ResultCallback callback);

   void registerLoginUser(String account_state, String carrier, ResultCallback callback);

   /**
    * Same fields as checkPinCode but in another order. For example, number_prefix comes before
    * fcmToken here and after fcmAppName there.
    */
   void setVerify(String provider, String device_id, String device_name, String os_name, String os_version, String number, String number_prefix, String fcmToken, String fcmAppName, String invite_nickname, String inviteCode, String pin, Boolean use_ussd, String otp, String lock_number, String carrier, boolean showCaptcha, ResultCallback callback);

   void getVerify(String imsi, String valid_until, String language, String access_token, boolean debug, ResultCallback callback);

   void getLocation(ResultCallback callback);

   void loginUserByPassword(String captcha, String code, String country_code, String device_name, String fcmToken, String os_name, String os_version, String number, String nickname, String password, String number_prefix, ResultCallback callback);

   void setPassword(String password, ResultCallback callback);

   void requestForgotPassword(String nickname, String password, ResultCallback callback);

   void requestForgotPasswordSetPin(String nickname, String password, ResultCallback callback);

   void requestForgotPasswordUpdatePassword(String captcha, String code, String country_code, String device_name, String fcmToken, String os_name, String os_version, String number, String nickname, String password, String number_prefix, String rememberMe, String access_token, ResultCallback callback);

   /**
    * rememberMe is a boolean here, but requestForgotPasswordUpdatePassword takes it as a String.
    */
   void requestCreateNewAccount(String captcha, String code, String firstname, String lastname, String nickname, String password, String birthday, String gender, String country, String country_name, String device_name, String fcmToken, boolean rememberMe, ResultCallback callback);

   void requestChangeNikeName(String changedNick, ResultCallback callback);

   void requestSignInByEmail(String captcha, String code, String country_code, String device_name, String fcmToken, String os_name, String os_version, String number, String nickname, String password, ResultCallback callback);

   void requestEmailVerify(String email, String email_code, ResultCallback callback);

   void requestEmailSetup(String email, String password, String token, ResultCallback callback);

   void requestSignInByNicknamePassword(String nickname, String password, String device_id, String device_name, String fcmToken, String os_name, String os_version, String number, String number_prefix, String access_token, String dialog_id, boolean first, ResultCallback callback);

    void requestSearchUser(String full_text, ResultCallback callback);

    void joinService(String serviceName, ResultCallback callback);

    void requestGetJoinedServiceList(ResultCallback callback);

    void requestGetServicesByToken(String access_token, ResultCallback callback);

    void requestJoinVirtualNetwork(String access_token, ResultCallback callback);

    /**
     * The network is identified by a boxed Long id, not by an access token like the other virtual
     * network calls.
     */
    void leaveVirtualNetwork(Long id, ResultCallback callback);

    void requestGetVirtualNetwork(String access_token, ResultCallback callback);

    void liveService(String access_token, String serviceName, ResultCallback callback);

    void requestCreditData(ResultCallback callback);

    void requestPaidData(ResultCallback callback);

    /**
     * This is the only synchronous call: it returns its result directly, with no callback.
     */
    public String generateCharNumericPassword();

    boolean start();

    boolean stop();

    /** Keeps the state of the engine's last registration event. */
    void applyRegistrationEvent(com.zalrebex.zangi.core.events.RegistrationEventArgs args);

    boolean isRegistered();

    void register();

    void reloadContacts();

    com.zalrebex.zangi.core.model.contact.Profile getCurrentAccount();
}
