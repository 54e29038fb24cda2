package com.zalrebex.zangi.screens.register

/**
 * Counterpart keyed by LoginViaNikeNameActivity.Screen; GettingStartedFragment calls only
 * gettingStartedEnded.
 */
interface RegistrationFlowCallbacks {
    /**
     * The argument order differs from RegistrationCallbacks.setUserData: email comes before
     * nickName.
     */
    fun setUserData(
        firstName: String?,
        lastName: String?,
        _nikeName: String?,
        email: String?,
        nickName: String?
    )

    var nikeName: String?
    fun setRegistrationObject(registrationObject: RegistrationObject?)
    fun backFromPinScreen(value: LoginViaNikeNameActivity.Screen?)
    fun changeNumberOrEmailInFromPinScreen(value: LoginViaNikeNameActivity.Screen?)
    fun showScreen(screenEnum: LoginViaNikeNameActivity.Screen?)
    fun setForgotPassword(value: Boolean)
    fun setIsCreateAccount(value: Boolean)
    fun gettingStartedEnded()
    val regionCode: String?
    fun setEmail(_email: String?)
    fun setConfigureEmail(_email: String?)
    var token: String?
}
