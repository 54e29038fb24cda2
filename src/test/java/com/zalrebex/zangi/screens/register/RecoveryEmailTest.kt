/*
 * Signs up with a custom email step, then changes the email from My account. Each email is
 * confirmed by entering the PIN the back end holds for that address, and BackendServer.email
 * checks the stored address after each change. Every screen of the change path is a new activity
 * taken from the application's started queue.
 */
package com.zalrebex.zangi.screens.register

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An email given at sign-up is verified by the PIN mailed to it (a malformed one is refused first);
 * My account's email row changes it, again by PIN.
 */
@RunWith(RobolectricTestRunner::class)
class RecoveryEmailTest {

    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun anEmailVerifiedAtSignUpIsChangedFromSettings() {
        EngineStandIn.reset()
        // The lambda is handed the login activity and drives its email screen: first a malformed
        // address, then a valid one with its PIN.
        val home = SignedInApp.signUp("eva_moss", emailStep = { login ->
            val form = SignedInApp.fragmentView(login, LoginViaNikeNameActivity.Screen.Email.name) as EmailScreenViaNikeNameView
            form.emailEditText!!.setText("eva.moss")
            form.floatingActionButton!!.performClick()
            val message = AlertDialogHelper.getCurrentDialog().findViewById<TextView>(android.R.id.message)!!
            assertEquals(login.getString(R.string.alert_message_when_email_not_valid), message.text.toString())
            form.emailEditText!!.setText("eva@mail.test")
            form.floatingActionButton!!.performClick()
            SignedInApp.settle()
            val pin = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.PIN.name) as EnterPinScreenView
            pin.enterPinCode.setText(BackendServer.lastPin("eva@mail.test"))
        })
        // The identity display name is the key under which the back end stores the email.
        val number = AppUtils.getIdentityDisplayName()!!
        assertEquals("eva@mail.test", BackendServer.email(number))

        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        // first throws unless the selected tab has added a ScreenTabMore fragment.
        home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView().findViewById<View>(R.id.my_accaunt).performClick()
        val account = SignedInApp.launch<FragmentActivity>(app.nextStartedActivity)
        SignedInApp.settle()
        account.findViewById<View>(R.id.change_email_layout).performClick()
        val emailScreen = SignedInApp.launch<FragmentActivity>(app.nextStartedActivity)
        SignedInApp.settle()
        // The form is the root view of the activity's first fragment, so the cast throws if
        // another fragment comes first.
        val form = emailScreen.supportFragmentManager.fragments.first().requireView() as EmailScreenViaNikeNameView
        form.emailEditText!!.setText("eva.moss@mail.test")
        form.floatingActionButton!!.performClick()
        SignedInApp.settle()
        val pinScreen = SignedInApp.launch<FragmentActivity>(app.nextStartedActivity)
        SignedInApp.settle()
        (pinScreen.supportFragmentManager.fragments.first().requireView() as EnterPinScreenView).enterPinCode.setText(BackendServer.lastPin("eva.moss@mail.test"))
        SignedInApp.settle()
        // Looked up under the same number, so the change applies to the account created at
        // sign-up.
        assertEquals("eva.moss@mail.test", BackendServer.email(number))
    }
}
