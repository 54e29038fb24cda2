/*
 * Runs the email sign-in through LoginActivity in two tests. The first enters an email and the
 * back end's last PIN for it, then a first name. On the find-contacts step it shares the invite
 * and checks the chooser's text, then skips to the end and checks the identity is bound to the
 * email. The second pauses and stops the login on its PIN step, starts LoginActivity again, and
 * expects the PIN to lead on to the profile step.
 */
package com.zalrebex.zangi.screens.register

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * LoginActivity, which the system starts by its explicit intent: sign-in by email
 * and the PIN mailed to it, a profile name, then the find-contacts step shares the back end's
 * invitation link and is skipped to the end.
 */
@RunWith(RobolectricTestRunner::class)
class EmailSignInInviteTest {

    @Test
    fun anEmailSignInEndsOnTheInvitationStep() {
        val login = RegisterSteps.openLogin()

        // Opens the email route of the sign-in.
        RegisterSteps.tapSignInButton(login, 10)
        SignedInApp.settle()
        val email = SignedInApp.fragmentView(login, EnterEmailFragment.getTag()) as EnterEmailScreenView
        email.etText.setText("lea@mail.test")
        // Submitting the email makes the back end issue a PIN for it, which the PIN step expects
        // next.
        email.floatingActionButton!!.performClick()
        SignedInApp.settle()
        val pin = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.PIN.name) as EnterPinScreenView
        // The PIN is read from the back end, as if from the mail; setting the text is enough, with
        // no button tapped.
        pin.enterPinCode.setText(BackendServer.lastPin("lea@mail.test"))
        SignedInApp.settle()

        // The profile step is found by its fragment tag; only the first name is set before
        // continuing.
        val profile = SignedInApp.fragmentView(login, "screenMyAccount")
        profile.findViewById<EditText>(R.id.edit_first_name).setText("Lea")
        profile.findViewById<View>(R.id.continue_btn).performClick()
        SignedInApp.settle()
        val findContacts = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.FIND_CONTACT.name)
        RegisterSteps.findText(findContacts, login.getString(R.string.invite))!!.performClick()
        SignedInApp.settle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        SignedInApp.settle()
        // The started intent is a chooser that wraps the share intent in EXTRA_INTENT.
        val share = shadowOf(login).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Only the link's path part is checked, so the host may differ.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/APPLICATION_LINK/i/"))

        RegisterSteps.skipToEnd(login)
        assertTrue(login.isFinishing)
        val number = AppUtils.getIdentityDisplayName()!!
        // The identity's number must be bound to the email at the back end and be the engine's
        // account.
        assertEquals("lea@mail.test", BackendServer.email(number))
        assertEquals(number, EngineStandIn.appAccount())
    }
}

/** An email sign-in left on its PIN step: the app started again comes back to that step, and the mailed PIN signs in. */
@RunWith(RobolectricTestRunner::class)
class EmailSignInResumedTest {

    @Test
    fun theMailedPinSignsInAfterTheAppIsStartedAgain() {
        // A fresh login, taken only as far as the PIN step.
        val login = RegisterSteps.openLogin()
        RegisterSteps.tapSignInButton(login, 10)
        SignedInApp.settle()
        val email = SignedInApp.fragmentView(login, EnterEmailFragment.getTag()) as EnterEmailScreenView
        email.etText.setText("kim@mail.test")
        email.floatingActionButton!!.performClick()
        SignedInApp.settle()
        SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.PIN.name)
        // the user leaves the app on the PIN step
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(login)
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(login)
        }

        // A new LoginActivity from its explicit intent, as when the app is opened again.
        val again = SignedInApp.launch<LoginActivity>(Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java))
        SignedInApp.settle()
        // The resumed flow must open directly on the PIN step; the cast fails if another screen
        // shows.
        val pin = SignedInApp.fragmentView(again, LoginActivity.ScreenEnum.PIN.name) as EnterPinScreenView
        pin.enterPinCode.setText(BackendServer.lastPin("kim@mail.test"))
        SignedInApp.settle()
        // The profile step's fragment exists only once the PIN was accepted.
        assertNotNull(again.supportFragmentManager.findFragmentByTag("screenMyAccount"))
    }
}
