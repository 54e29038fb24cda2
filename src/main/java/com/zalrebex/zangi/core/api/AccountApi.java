/*
 * Declares the account requests of the client, from phone and PIN checks through password and
 * email sign-in to joining services and virtual networks, plus calls to start, stop and register
 * the account. Each request method returns void and takes a ResultCallback as its last parameter,
 * so any outcome reaches the caller only through that callback. Six sign-in and verification
 * methods repeat one run of device fields in the same order: mobResolution, mobCarrier,
 * mobDisplay, countryIso and securityVersion. Three of them add the networkMobileCountryCode,
 * networkMobileNetworkNode and networkCarrierCountryCode trio after it.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.interfaces.ResultCallback;

public interface AccountApi {

   void checkNumber(String phone, String countryCode, ResultCallback callback);

   /**
    * Takes checkNumber's phone and countryCode in the same order, plus an appVersion.
    */
   void checkNumberV3(String phone, String countryCode, String appVersion, ResultCallback callback);

   /**
    * Many adjacent String parameters mean that swapped arguments still compile. setVerify takes
    * the same fields with a token after countryCode.
    */
   void checkPinCode(String countryCode, String appVersion, String language, String pin, String phoneNumber, String mobPhoneId, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, Boolean isCheckedZangiNumber, String networkMobileCountryCode, String networkMobileNetworkNode, String networkCarrierCountryCode, boolean isForgetPassword, ResultCallback callback);

   void registerLoginUser(String deviceId, String appVersion, ResultCallback callback);

   /**
    * The fields of checkPinCode, with a token after countryCode.
    */
   void setVerify(String countryCode, String token, String appVersion, String language, String pin, String phoneNumber, String mobPhoneId, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, Boolean isCheckedZangiNumber, String networkMobileCountryCode, String networkMobileNetworkNode, String networkCarrierCountryCode, boolean isForgetPassword, ResultCallback callback);

   /**
    * Shares countryCode, appVersion, language and the phone number with checkPinCode but carries
    * no pin; verifyByAudio is a primitive, so it cannot be left null.
    */
   void getVerify(String countryCode, String appVersion, String language, String phoneNumber, boolean verifyByAudio, ResultCallback callback);

   void getLocation(ResultCallback callback);

   void loginUserByPassword(String nickname, String email, String osName, String osVersion, String locale, String name, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, ResultCallback callback);

   void setPassword(String password, ResultCallback callback);

   void requestForgotPassword(String nickname, String appVersion, ResultCallback callback);

   void requestForgotPasswordSetPin(String nickname, String password, ResultCallback callback);

   /**
    * Repeats checkPinCode's device fields from mobPhoneId to securityVersion and its three network
    * codes, with nickname and password in front and appVersion and language moved after
    * securityVersion.
    */
   void requestForgotPasswordUpdatePassword(String nickname, String password, String mobPhoneId, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, String appVersion, String language, String networkMobileCountryCode, String networkMobileNetworkNode, String networkCarrierCountryCode, ResultCallback callback);

   void requestCreateNewAccount(String nickname, String emailAddress, String osType, String locale, String password, String mobResolution, String networkOperatorCountry, String networkOperator, String networkOperatorName, String appVersion, String registrationId, String attValue, boolean isForceIndia, ResultCallback callback);

   void requestChangeNikeName(String nickname, ResultCallback callback);

   /**
    * Uses the same device fields as requestSignInByNicknamePassword, led by email and psw instead
    * of a nickname, and has no appVersion or isIncludingCookie.
    */
   void requestSignInByEmail(String email, String psw, String mobOsType, String mobOsVersion, String locale, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, ResultCallback callback);

   void requestEmailVerify(String email, String emailToken, ResultCallback callback);

   void requestEmailSetup(String email, String language, String country, ResultCallback callback);

   void requestSignInByNicknamePassword(String nickname, String osName, String osVersion, String locale, String name, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, String appVersion, boolean isIncludingCookie, ResultCallback callback);

    void requestSearchUser(String nickname, ResultCallback callback);

    void joinService(String token, ResultCallback callback);

    void requestGetJoinedServiceList(ResultCallback callback);

    void requestGetServicesByToken(String token, ResultCallback callback);

    void requestJoinVirtualNetwork(String virtualNetwork, ResultCallback callback);

    /**
     * networkId is a boxed Long, so a null id compiles; the other virtual network calls take the
     * network as a String.
     */
    void leaveVirtualNetwork(Long networkId, ResultCallback callback);

    void requestGetVirtualNetwork(String virtualNetwork, ResultCallback callback);

    void liveService(String name, String appVersion, ResultCallback callback);

    void requestCreditData(ResultCallback callback);

    void requestPaidData(ResultCallback callback);

    /**
     * Returns its String directly and takes no input and no callback.
     */
    public String generateCharNumericPassword();

    /**
     * AccountApi does not extend Startable, unlike the other api interfaces here, and declares its
     * own start and stop returning a boolean.
     */
    boolean start();

    boolean stop();

    /** Keeps the state of the engine's last registration event. */
    void applyRegistrationEvent(com.zalrebex.zangi.core.events.RegistrationEventArgs args);

    boolean isRegistered();

    void register();

    void reloadContacts();

    com.zalrebex.zangi.core.model.contact.Profile getCurrentAccount();
}
