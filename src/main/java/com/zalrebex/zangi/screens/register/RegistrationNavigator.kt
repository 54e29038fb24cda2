package com.zalrebex.zangi.screens.register

import com.zalrebex.zangi.core.model.http.VirtualNetwork

/**
 * Shared registration state and step navigation. CreatePasswordFragment reaches it through its
 * RegistrationActivity host.
 */
interface RegistrationNavigator {
    fun setTitle(stringId: Int)
    fun setBackIconVisibility(visible: Boolean?)
    fun setToolbarVisibility(visible: Boolean)
    fun setVirtualNetworkList(virtualNetworkList: List<VirtualNetwork>?)
    fun setIsAutoPinSuccessful(isSuccessful: Boolean?)
    fun setIsNewUser(isNewUser: Boolean?)
    fun setSignInWithPassword(value: Boolean)
    fun setIsGeneratedPassword(value: Boolean)
    var countryName: String
    var countryIso: String
    var countryCode:String
    val userID: String
    var userNumber: String
    var password: String
    var userEmail: String
    /**
     * Cleared by CreatePasswordFragment before navigating when set.
     */
    fun getIsForgetPassword(): Boolean
    fun setIsForgetPassword(value: Boolean)
    val forgotBtnClickToBack: Boolean
    val isPasswordManuallyMode: Boolean
    val isNewUser: Boolean
    val signInWithPassword: Boolean?
    fun forgotBtnClickToBack(value: Boolean?)

    fun show(step: RegistrationActivity.RegistrationStep)
    fun goBackTo(step: RegistrationActivity.RegistrationStep): Boolean
}
