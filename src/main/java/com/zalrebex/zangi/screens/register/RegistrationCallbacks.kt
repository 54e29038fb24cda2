package com.zalrebex.zangi.screens.register

import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import java.util.ArrayList

/**
 * Callbacks from the registration screens to their host; screens are identified by
 * LoginActivity.ScreenEnum, and every parameter is nullable.
 */
interface RegistrationCallbacks {
    fun setUserData(
        first_name: String?,
        last_name: String?,
        nickname: String?,
        password: String?,
        email: String?
    )

    fun setVirtualNetworkList(virtualNetworkList: ArrayList<VirtualNetwork?>?)

    fun changeNumberOrEmailInFromPinScreen(value: LoginActivity.ScreenEnum?)

    fun setRegistrationObject(registrationObject: RegistrationObject?)

    fun backFromEmailOrNumberScreen()

    fun backFromPinScreen(value: LoginActivity.ScreenEnum?)

    fun deleteData()

    fun showScreen(screenEnum: LoginActivity.ScreenEnum?)

    fun setUserDataWithGoogleSignIn(profile: Profile?, photoUrl: String?, email: String?)

    fun setEnum(value: LoginActivity.ScreenEnum?)
}
