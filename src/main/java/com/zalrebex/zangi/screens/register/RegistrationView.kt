/*
 * Declares what a registration screen must offer the code that drives it. This covers showing
 * progress and errors, taking country, user and registration data, attaching and removing text
 * watchers, hiding the keyboard, and switching to another LoginActivity screen.
 */
package com.zalrebex.zangi.screens.register

import android.text.TextWatcher

interface RegistrationView {
    fun showLoading()
    fun hideProgress()
    fun showErrorResource(aMessageRes: Int)
    fun setCountryName(name: String)
    fun setRegistrationObject(registrationObject: RegistrationObject)
    fun onRegistrationLoaded(registrationObject: RegistrationObject)
    fun clearErrors()
    fun showPhoneError()
    fun showEmailError()
    fun hideKeyboard()
    fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String)
    fun getUserId(): String
    fun showUserInfo(countryName: String, countryCode: String)
    fun showProgressMessage(messageResource: Int)
    fun showNetworkError()
    fun removeTextWatcher(watcher: TextWatcher)
    fun attachTextWatcher(watcher: TextWatcher)
    fun showScreen(loginType: LoginActivity.ScreenEnum)
}
