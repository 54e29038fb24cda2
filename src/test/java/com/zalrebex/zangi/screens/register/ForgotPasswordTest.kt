/*
 * Walks the forgot-password path under Robolectric. The back end is seeded with an account,
 * MainActivity starts the nickname login for a result, and the nickname, PIN and new-password
 * screens are filled in turn. Each step is followed by a settle, so the next fragment exists
 * before the test looks it up. Direct HTTP sign-ins then check which password the back end
 * accepts.
 */
package com.zalrebex.zangi.screens.register

import android.Manifest
import androidx.fragment.app.FragmentActivity
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Forgot password on the sign-in screen: nickname, the PIN the back end sent, a new password, then home. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {

    /**
     * Signs in directly through HttpServiceImpl, outside the UI. Only the password differs between
     * calls, so the two isOk checks at the end compare the old and new passwords alone.
     */
    private fun signIn(password: String) = HttpServiceImpl.getInstance()
        .signInByNicknamePassword("kim_ray", password, "AM", "udid", "phone", "14", "2.3.6", "1", "en", "2", "", false, false)

    @Test
    fun aNewPasswordByPinSignsInAndTheOldOneIsRefused() {
        EngineStandIn.reset()
        // Contacts and storage are granted up front. PermissionStepTest shows that an account
        // without storage access gets an extra permission step, and this path does not expect one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // The account needs its nickname and old password before the login screen opens.
        BackendServer.ensureStarted()
        BackendServer.register("37491000007", "Kim", "Ray")
        BackendServer.setNickname("37491000007", "kim_ray")
        BackendServer.setPassword("37491000007", "OldPass123")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Kept so that the login's result can be handed back to MainActivity at the end.
        val toLogin = shadowOf(main).nextStartedActivityForResult
        val login = SignedInApp.launch<LoginViaNikeNameActivity>(toLogin.intent)
        // Skips the getting-started slides and lands on the nickname form.
        login.gettingStartedEnded()
        SignedInApp.settle()

        (SignedInApp.fragmentView(login, LoginViaNikeNameFragment.tag) as LoginViaNikeNameView).forgotPassword!!.performClick()
        SignedInApp.settle()
        val forgot = SignedInApp.fragmentView(login, ForgotPasswordNikeNameFragment.TAG) as ForgotPasswordNikeNameView
        forgot.nikeNameEditText!!.setText("kim_ray")
        forgot.floatingActionButton!!.performClick()
        SignedInApp.settle()

        val pin = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.PIN.name) as EnterPinScreenView
        // Here the PIN is looked up by nickname. Setting the text is enough to move on; no button
        // is pressed.
        pin.enterPinCode.setText(BackendServer.lastPin("kim_ray"))
        SignedInApp.settle()

        val newPassword = SignedInApp.fragmentView(login, EnterNewPasswordFragment.getTag()) as EnterNewPasswordNikeNameView
        newPassword.newPass!!.setText("NewPass123")
        newPassword.confirmPass!!.setText("NewPass123")
        newPassword.floatingActionButton!!.performClick()
        SignedInApp.settleUntil { login.isFinishing }

        // Robolectric does not route results between activities. The login's result code and
        // intent are therefore passed to MainActivity, which then starts home.
        shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        SignedInApp.settle()
        assertTrue(SignedInApp.launch<FragmentActivity>(shadowOf(main).nextStartedActivity) is HomeActivity)
        SignedInApp.settleUntil { EngineStandIn.isRegistered() }
        assertEquals("37491000007", EngineStandIn.appAccount())
        assertTrue(signIn("NewPass123").isOk)
        assertFalse(signIn("OldPass123").isOk)
    }
}
