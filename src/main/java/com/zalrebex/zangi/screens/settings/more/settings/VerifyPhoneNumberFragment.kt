/*
 * Hosts the ScreenVerifayPhoneNumberFr view and acts as its listener. When the user taps verify,
 * it opens RegistrationActivity and stores true under "verifyPhoneNumberIcon" in the configuration
 * service.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity

class VerifyPhoneNumberFragment : BaseZangiFragment(),
    ScreenVerifayPhoneNumberFr.VerifyPhoneNumberListener {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The fragment must be attached, since context is asserted non-null. Setting the delegate
        // routes the view's click to onVerifyPhoneNumberClick.
        val fragment = ScreenVerifayPhoneNumberFr(context!!)
        fragment.delegate = this
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onVerifyPhoneNumberClick() {
        val intent = Intent(context, RegistrationActivity::class.java)
        startActivity(intent)
        // The flag is written as soon as the activity start is requested, whether or not the
        // registration finishes.
        NotificationHelper.getInstance().configurationService.putBoolean("verifyPhoneNumberIcon", true)
    }

}
