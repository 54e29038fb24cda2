/*
 * Signs up, signs out from My account while keeping history, then signs back in by nickname. A
 * wrong password must raise the username-or-password alert, and the right one must reach home
 * under the same number. Started intents are pulled from the application shadow's queue and
 * launched by hand. Finished activities are destroyed so they do not linger into the second half.
 */
package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/** Sign-out from my account, then sign-in with nickname and password on the login screen. */
@RunWith(RobolectricTestRunner::class)
class NicknameSignInTest {

    /**
     * A getter, so each use reads the shadow of the current application.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Drains every queued started intent and keeps the last one for the given class. Earlier
     * intents, matching or not, are consumed, and last throws if none matches.
     */
    private fun started(activity: Class<*>): Intent =
        generateSequence { app.nextStartedActivity }.last { it.component?.className == activity.name }

    /**
     * Searches depth-first in child order and returns the first TextView whose whole text equals
     * the string.
     */
    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Android destroys the activities that the app finished; Robolectric leaves it to the run. */
    private fun destroy(activity: Activity) {
        // controller is private in ShadowActivity, so it is read by reflection; getDeclaredField
        // throws if the field is absent. Pause, stop and destroy run in lifecycle order.
        val field = ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }
        (field.get(shadowOf(activity)) as ActivityController<*>).pause().stop().destroy()
    }

    @Test
    fun signsOutThenSignsInByNicknameAndOpensHome() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("nina_kay")
        val number = AppUtils.getIdentityDisplayName()
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        // first throws unless the selected tab has added a ScreenTabMore fragment.
        home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView().findViewById<View>(R.id.my_accaunt).performClick()
        val account = SignedInApp.launch<FragmentActivity>(app.nextStartedActivity)
        SignedInApp.settle()
        account.findViewById<View>(R.id.sign_out_btn).performClick()
        // The dialog's button shows the keep-history label in upper case, and findText compares
        // exact text, so the string is uppercased before the search.
        findText(AlertDialogHelper.getCurrentDialog().window!!.decorView, account.getString(R.string.keep_history).uppercase())!!.performClick()
        SignedInApp.settle()
        assertFalse(EngineStandIn.isRegistered())
        destroy(account)
        destroy(home)

        // MainActivity is the activity started after sign-out; started skips any other intents
        // queued in the meantime.
        val main = SignedInApp.launch<MainActivity>(started(MainActivity::class.java))
        val toLogin = shadowOf(main).nextStartedActivityForResult
        val login = SignedInApp.launch<LoginViaNikeNameActivity>(toLogin.intent)
        SignedInApp.settle()
        val form = SignedInApp.fragmentView(login, LoginViaNikeNameFragment.tag) as LoginViaNikeNameView
        form.nikeNameEditText!!.setText("nina_kay")
        form.passwordEditText!!.setText("Wrong12345")
        form.floatingActionButton!!.performClick()
        SignedInApp.settle()
        val message = AlertDialogHelper.getCurrentDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals(login.getString(R.string.user_username_or_password), message.text.toString())

        form.passwordEditText!!.setText("Secret1234")
        form.floatingActionButton!!.performClick()
        SignedInApp.settle()
        // The login's result is handed to MainActivity by hand, and MainActivity then starts
        // HomeActivity.
        shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        SignedInApp.settle()
        SignedInApp.launch<HomeActivity>(started(HomeActivity::class.java))
        SignedInApp.settle()
        assertTrue(EngineStandIn.isRegistered())
        assertEquals(number, EngineStandIn.appAccount())
    }
}
