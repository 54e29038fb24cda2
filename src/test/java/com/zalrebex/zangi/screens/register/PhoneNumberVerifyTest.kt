package com.zalrebex.zangi.screens.register

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * My account's verify-number row opens the registration screen; a phone number, its PIN
 * asked again by a voice call, and the account signs in under that number.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneNumberVerifyTest {

    @Test
    fun aNumberVerifiedByPinFromSettingsSignsIn() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("rob_vega")
        val registration = RegisterSteps.enterNumber(RegisterSteps.openAccount(home), "91000009")
        AlertDialogHelper.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()

        val pin = SignedInApp.fragmentView(registration, RegistrationActivity.RegistrationStep.PIN_CODE.name)
        val smsPin = BackendServer.lastPin("37491000009")
        pin.findViewById<View>(R.id.send_audio_pin_btn).performClick()
        // the voice call carries a new PIN once the back end has the request
        SignedInApp.settleUntil { BackendServer.lastPin("37491000009") != smsPin }
        pin.findViewById<EditText>(R.id.pin_code).setText(BackendServer.lastPin("37491000009"))
        SignedInApp.settleUntil { registration.isFinishing && EngineStandIn.isRegistered() && EngineStandIn.appAccount() == "37491000009" }
        assertTrue(registration.isFinishing)
        assertEquals("37491000009", EngineStandIn.appAccount())
    }
}
