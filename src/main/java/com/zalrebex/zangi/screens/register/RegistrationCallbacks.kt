/*
 * Declares what the registration screens can ask of their host: storing the user's region,
 * country, number and email (directly or with a Google sign-in profile), the virtual network list
 * and the registration object, clearing data, and moving between screens named by
 * LoginActivity.ScreenEnum.
 */
package com.zalrebex.zangi.screens.register

import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import java.util.ArrayList

/**
 * Callbacks from the registration screens to their host (LoginActivity); screens are identified
 * by LoginActivity.ScreenEnum.
 */
interface RegistrationCallbacks {
    fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String)

    fun setVirtualNetworkList(virtualNetworkList: ArrayList<VirtualNetwork>?)

    fun changeNumberOrEmailInFromPinScreen(screenEnum: LoginActivity.ScreenEnum)

    fun setRegistrationObject(registrationObj: RegistrationObject?)

    fun backFromEmailOrNumberScreen()

    fun backFromPinScreen(screenEnum: LoginActivity.ScreenEnum)

    fun deleteData()

    fun showScreen(enum: LoginActivity.ScreenEnum)

    fun setUserDataWithGoogleSignIn(profile: Profile?, userNumber: String, userEmail: String)

    fun setEnum(enum: LoginActivity.ScreenEnum)
}
