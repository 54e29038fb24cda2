package com.zalrebex.zangi.screens.register

import android.app.ProgressDialog
import android.widget.EditText
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The SMS PIN's error path: an SMS with a wrong PIN is checked and refused; an automatic PIN shows no error
 * dialog, so the PIN screen stays with its field free for the PIN to be typed. (A class of its own:
 * the app's static home and current-activity state do not let a second sign-up start in one run.)
 */
@RunWith(RobolectricTestRunner::class)
class WrongSmsPinTest {

    @Test
    fun aWrongSmsPinLeavesThePinScreenForTyping() {
        val registration = SmsPinTest.pinScreen("tia_moss", "91000016")
        val wrong = if (BackendServer.lastPin("37491000016") == "1111") "2222" else "1111"
        val before = ShadowDialog.getLatestDialog()
        RuntimeEnvironment.getApplication().sendBroadcast(SmsPinTest.sms("Your code: $wrong"))
        SignedInApp.settle()
        // the PIN was sent for checking (the screen's progress came and went), and refused
        val checking = ShadowDialog.getLatestDialog()
        assertTrue(checking !== before && checking is ProgressDialog && !checking.isShowing)
        assertEquals(registration.getString(R.string.progress_text_set_verify), shadowOf(checking as ProgressDialog).message.toString())
        assertFalse(registration.isFinishing)
        assertTrue(registration.supportFragmentManager.findFragmentByTag(RegistrationActivity.RegistrationStep.PIN_CODE.name)!!.isVisible)
        assertTrue(SignedInApp.fragmentView(registration, RegistrationActivity.RegistrationStep.PIN_CODE.name).findViewById<EditText>(R.id.pin_code).isEnabled)
        assertFalse(AlertDialogHelper.getCurrentDialog()?.isShowing ?: false)
        assertNotEquals("37491000016", EngineStandIn.appAccount())
    }
}
