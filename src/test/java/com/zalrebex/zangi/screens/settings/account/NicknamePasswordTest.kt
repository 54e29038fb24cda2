/*
 * Signs up as ann_first, opens my account, changes the nickname and then the password through
 * their screens, and checks each step two ways: by the latest dialog's message and by posting the
 * nickname and password straight to the back end's sign-in endpoint. opened() is the shared step
 * for each screen a click starts: it settles, launches the recorded intent and settles again. The
 * password form is reused for the mismatch and for the retry, so the retry rewrites only the
 * confirmation field.
 */
package com.zalrebex.zangi.screens.settings.account

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fasterxml.jackson.databind.ObjectMapper
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ChangeNickNameFragment
import com.zalrebex.zangi.screens.ChangePasswordFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.zangi.screens.ui.ChangePasswordViaNIkeNameView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** My account: a new nickname, then a new password (after a mismatched confirmation); the back end signs in with the new pair only. */
@RunWith(RobolectricTestRunner::class)
class NicknamePasswordTest {

    private fun opened(): FragmentActivity {
        // Settling first lets a start posted by the preceding click be recorded before
        // nextStartedActivity is read. A null intent would fail the launch.
        SignedInApp.settle()
        val screen = SignedInApp.launch<FragmentActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        SignedInApp.settle()
        return screen
    }

    /** The back end's answer to a nickname and password sign-in. */
    private fun signIn(nickname: String, password: String): String {
        // Setting doOutput makes HttpURLConnection send a POST with the form body written below.
        // The nickname is URL-encoded but the password is not, which suits the letters and digits
        // used here.
        val connection = URL(ZangiWrapper.getUrlByType(ApiEndpoint.SIGN_IN_BY_NICKNAME_PASS.ordinal)).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("nickname=${URLEncoder.encode(nickname, "UTF-8")}&password=$password".toByteArray()) }
        return ObjectMapper().readTree(connection.inputStream)["status"].asText()
    }

    /**
     * The latest dialog's standard message view is read. The !! fails if that dialog has no
     * android.R.id.message view.
     */
    private fun dialogText(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theNewNicknameAndPasswordSignInAndTheOldPasswordIsRefused() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_first")
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView().findViewById<View>(R.id.my_accaunt).performClick()
        val account = opened()

        account.findViewById<View>(R.id.nike_name_layout).performClick()
        val nickname = opened()
        nickname.supportFragmentManager.fragments.filterIsInstance<ChangeNickNameFragment>().first().nickNameView!!.nikeNameEditText!!.setText("ann_second")
        // clickMenuItem runs the activity's option handler for R.id.confirm as a tap would, with
        // no visible menu needed.
        shadowOf(nickname).clickMenuItem(R.id.confirm)
        SignedInApp.settle()
        assertEquals(nickname.getString(R.string.username_successfully_changed), dialogText())

        account.findViewById<View>(R.id.pass_code_container).performClick()
        val password = opened()
        val form = password.supportFragmentManager.fragments.filterIsInstance<ChangePasswordFragment>().first().requireView() as ChangePasswordViaNIkeNameView
        form.passwordEditText!!.setText("Changed5678")
        form.confirmPasswordEditText!!.setText("Changed5679")
        shadowOf(password).clickMenuItem(R.id.confirm)
        SignedInApp.settle()
        assertEquals(password.getString(R.string.password_do_not_match), dialogText())
        // After the refused change, the new nickname already signs in with "Secret1234", the
        // password in place before any change.
        assertEquals("SUCCESS", signIn("ann_second", "Secret1234"))

        form.confirmPasswordEditText!!.setText("Changed5678")
        shadowOf(password).clickMenuItem(R.id.confirm)
        SignedInApp.settle()
        assertEquals(password.getString(R.string.password_successfully_changed), dialogText())
        // The new pair succeeds, while the old password and the old nickname are each refused, so
        // both changes took effect on the back end.
        assertEquals("SUCCESS", signIn("ann_second", "Changed5678"))
        assertEquals("FAILED", signIn("ann_second", "Secret1234"))
        assertEquals("FAILED", signIn("ann_first", "Changed5678"))
    }
}
