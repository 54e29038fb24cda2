package com.zalrebex.zangi.screens.register

/**
 * Counterpart keyed by LoginViaNikeNameActivity.Screen, implemented by LoginViaNikeNameActivity;
 * GettingStartedFragment calls only gettingStartedEnded.
 */
interface RegistrationFlowCallbacks {
    fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String)
    fun getNikeName(): String
    fun setNikeName(nikeName: String)
    fun setRegistrationObject(registrationObject: RegistrationObject?)
    fun backFromPinScreen(enum: LoginViaNikeNameActivity.Screen)
    fun changeNumberOrEmailInFromPinScreen(enum: LoginViaNikeNameActivity.Screen)
    fun showScreen(screen: LoginViaNikeNameActivity.Screen)
    fun setForgotPassword(forgotPassword: Boolean)
    fun setIsCreateAccount(isCreateAccount: Boolean)
    fun gettingStartedEnded()
    fun getRegionCode(): String
    fun setEmail(email: String)
    fun setConfigureEmail(configEmail: String)
    fun getToken(): String
    fun setToken(token: String)
}
