package com.zalrebex.zangi.screens.register

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ui.RegistrationPermissionFragmentUI
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

/**
 * On the PIN screen (my account → verify number), the SMS that brings the PIN is read as it
 * arrives: Android's SMS_RECEIVED broadcast reaches the app's SMS listener, which hands its text
 * to the PIN screen, and the account signs in.
 */
@RunWith(RobolectricTestRunner::class)
class SmsPinTest {

    @Test
    fun theSmsPinSignsIn() {
        val registration = pinScreen("sam_reed", "91000015")
        RuntimeEnvironment.getApplication().sendBroadcast(sms("Your code: " + BackendServer.lastPin("37491000015")))
        // an automatic PIN signs in on the success screen, whose Continue ends the registration
        val success = RegistrationActivity.RegistrationStep.AUTO_PIN_SUCCESS_SCREEN.name
        SignedInApp.settleUntil { registration.supportFragmentManager.findFragmentByTag(success) != null }
        (SignedInApp.fragmentView(registration, success) as RegistrationPermissionFragmentUI).continueBtn.performClick()
        SignedInApp.settleUntil { registration.isFinishing && EngineStandIn.isRegistered() && EngineStandIn.appAccount() == "37491000015" }
        assertTrue(registration.isFinishing)
        assertEquals("37491000015", EngineStandIn.appAccount())
    }

    companion object {
        /** The PIN screen for the Armenian number [local], its SMS sent by the back end. */
        fun pinScreen(nickname: String, local: String): RegistrationActivity {
            EngineStandIn.reset()
            val registration = RegisterSteps.enterNumber(RegisterSteps.openAccount(SignedInApp.signUp(nickname)), local)
            AlertDialogHelper.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            SignedInApp.settle()
            return registration
        }

        /** An SMS_RECEIVED intent as Android sends it: one SMS-DELIVER PDU (GSM 7-bit text) from +37491234567. */
        fun sms(text: String): Intent {
            val pdu = ByteArrayOutputStream()
            // no SMSC, SMS-DELIVER, an international 11-digit sender in swapped BCD
            intArrayOf(0x00, 0x04, 11, 0x91).forEach { pdu.write(it) }
            "37491234567F".chunked(2).forEach { pdu.write(Character.digit(it[1], 16) shl 4 or Character.digit(it[0], 16)) }
            pdu.write(0x00)                          // protocol id
            pdu.write(0x00)                          // GSM 7-bit
            repeat(7) { pdu.write(0x21) }            // time stamp
            pdu.write(text.length)
            var bits = 0
            var acc = 0
            for (c in text) {                        // digits, letters, space and colon are the same in GSM 7-bit
                acc = acc or ((c.code and 0x7f) shl bits)
                bits += 7
                while (bits >= 8) {
                    pdu.write(acc and 0xff)
                    acc = acc shr 8
                    bits -= 8
                }
            }
            if (bits > 0) pdu.write(acc and 0xff)
            val extras = Bundle()
            extras.putSerializable("pdus", arrayOf<Any>(pdu.toByteArray()))
            extras.putString("format", "3gpp")
            return Intent("android.provider.Telephony.SMS_RECEIVED").putExtras(extras)
        }
    }
}
