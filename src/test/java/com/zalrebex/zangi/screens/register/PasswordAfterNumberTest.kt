/*
 * Two tests share a setup. An account signed up by nickname adds a phone number from My account,
 * confirms it and enters the PIN, and then the back end gives that number a password. Entering the
 * number again must open the password step. There, one test checks the wrong-password alert and
 * then the right password, and the other checks that change number returns to the number screen.
 */
package com.zalrebex.zangi.screens.register

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ui.EnterPasswordScreenUI
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A number this phone signed in with by PIN, whose account has since got a password, asks for
 * that password after the number step; a wrong one is refused, the right one signs in.
 */
@RunWith(RobolectricTestRunner::class)
class PasswordAfterNumberTest {

    @Test
    fun aKnownNumberSignsInWithItsPassword() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("tom_berg")
        val account = RegisterSteps.openAccount(home)
        // The local digits 91000011 are stored under 37491000011, the number that every later
        // lookup and assertion uses.
        val first = RegisterSteps.enterNumber(account, "91000011")
        // Confirms the dialog that follows the number, which lets the PIN screen appear.
        AlertDialogHelper.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        SignedInApp.fragmentView(first, RegistrationActivity.RegistrationStep.PIN_CODE.name).findViewById<EditText>(R.id.pin_code).setText(BackendServer.lastPin("37491000011"))
        // Waits until the registration activity finishes and the engine has switched to the new
        // number, rather than settling only once.
        SignedInApp.settleUntil { first.isFinishing && EngineStandIn.appAccount() == "37491000011" }

        // The password is set only after the first sign-in, so the first pass took the PIN path
        // and this pass takes the password path.
        BackendServer.setPassword("37491000011", "Pass1234")
        // A second registration activity is opened from the same My account activity.
        val second = RegisterSteps.enterNumber(account, "91000011")
        val password = SignedInApp.fragmentView(second, RegistrationActivity.RegistrationStep.ENTER_PASSWORD_SCREEN.name) as EnterPasswordScreenUI
        password.passwordEditText.setText("Wrong1234")
        password.continueBtn.performClick()
        SignedInApp.settle()
        val message = AlertDialogHelper.getCurrentDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals(second.getString(R.string.password_not_correct_invalid), message.text.toString())
        AlertDialogHelper.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        password.passwordEditText.setText("Pass1234")
        password.continueBtn.performClick()
        // Success finishes the registration activity and registers the engine under the number.
        SignedInApp.settleUntil { second.isFinishing && EngineStandIn.isRegistered() }
        assertTrue(second.isFinishing)
        assertEquals("37491000011", EngineStandIn.appAccount())
    }
}

/** On the password step of a number that has a password, "change number" goes back to the number screen. */
@RunWith(RobolectricTestRunner::class)
class PasswordStepChangeNumberTest {

    @Test
    fun changeNumberGoesBackToTheNumberScreen() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ida_moss")
        val account = RegisterSteps.openAccount(home)
        val first = RegisterSteps.enterNumber(account, "91000012")
        AlertDialogHelper.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        SignedInApp.fragmentView(first, RegistrationActivity.RegistrationStep.PIN_CODE.name).findViewById<EditText>(R.id.pin_code).setText(BackendServer.lastPin("37491000012"))
        SignedInApp.settleUntil { first.isFinishing && EngineStandIn.appAccount() == "37491000012" }
        BackendServer.setPassword("37491000012", "Pass1234")
        val registration = RegisterSteps.enterNumber(account, "91000012")
        val password = SignedInApp.fragmentView(registration, RegistrationActivity.RegistrationStep.ENTER_PASSWORD_SCREEN.name) as EnterPasswordScreenUI
        password.changeNumber.performClick()
        SignedInApp.settle()
        // The check isVisible == true treats a removed fragment like a hidden one, so either case
        // passes. The number-entry fragment, however, must exist and be visible.
        assertFalse(registration.supportFragmentManager.findFragmentByTag(RegistrationActivity.RegistrationStep.ENTER_PASSWORD_SCREEN.name)?.isVisible == true)
        assertTrue(registration.supportFragmentManager.findFragmentByTag(RegistrationActivity.RegistrationStep.ENTER_USER_ID.name)!!.isVisible)
    }
}
