package com.zalrebex.zangi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.media.AudioRoutingController
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.register.LoginViaNikeNameActivity
import com.zalrebex.zangi.screens.register.LoginViaNikeNameFragment
import com.zalrebex.zangi.screens.register.LoginViaNikeNameView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: the app from its start (MainActivity) through the sign-up screens, as a user goes:
 * getting started, nickname and password, no email, name, then the home screen.
 */
object SignedInApp {

    /** Runs the main looper, the engine stand-in's thread and the app's own threads until they have settled. */
    fun settle(rounds: Int = 20) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            EngineStandIn.awaitIdle()
            Thread.sleep(50)
            awaitAppThreads()
        }
    }

    /**
     * Waits, at most [maxMs], while another thread runs the app's or the stand-ins' code (HTTP,
     * executors); a call's audio loop runs all call long and is not waited for.
     */
    private fun awaitAppThreads(maxMs: Long = 2000) {
        val until = System.currentTimeMillis() + maxMs
        fun busy() = Thread.getAllStackTraces().filter { (t, stack) ->
            t !== Thread.currentThread() && t.state == Thread.State.RUNNABLE && stack.any { it.className.startsWith("com.zalrebex") } &&
                stack.none { it.className.startsWith(AudioRoutingController::class.java.name) }
        }
        while (busy().isNotEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    /** Settles until [done] holds or [timeoutMs] has passed: for work that runs on the app's own threads. */
    fun settleUntil(timeoutMs: Long = 40_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < until) settle(1)
    }

    fun fragmentView(activity: FragmentActivity, tag: String): View =
        activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    /** Starts an activity that another one started, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** Creates an account under [nickname] on the sign-up screens and returns the home screen; [emailStep] works the email screen, else it is skipped; [profileStep] works the profile screen before Continue. */
    fun signUp(nickname: String, firstName: String = "Ann", lastName: String = "Lee", emailStep: ((LoginViaNikeNameActivity) -> Unit)? = null,
               profileStep: ((LoginViaNikeNameActivity) -> Unit)? = null): FragmentActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toLogin = shadowOf(main).nextStartedActivityForResult
        val login = launch<LoginViaNikeNameActivity>(toLogin.intent)
        login.gettingStartedEnded()
        settle()

        val form = fragmentView(login, LoginViaNikeNameFragment.tag) as LoginViaNikeNameView
        form.haveAccountButton!!.performClick()
        form.nikeNameEditText!!.setText(nickname)
        form.passwordEditText!!.setText("Secret1234")
        form.confirmPasswordEditText!!.setText("Secret1234")
        form.checkBox?.isChecked = true
        form.floatingActionButton!!.performClick()
        settle()

        val email = fragmentView(login, LoginViaNikeNameActivity.Screen.Email.name)
        if (emailStep != null) emailStep(login) else (email.javaClass.getMethod("getFloatingActionButton").invoke(email) as View).performClick()
        settle()

        val profile = fragmentView(login, "screenMyAccount")
        profile.findViewById<EditText>(R.id.edit_first_name).setText(firstName)
        profile.findViewById<EditText>(R.id.edit_last_name).setText(lastName)
        profileStep?.invoke(login)
        profile.findViewById<View>(R.id.continue_btn).performClick()
        settle()

        shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        settle()
        val home = launch<FragmentActivity>(shadowOf(main).nextStartedActivity)
        settle()
        // sign-up drops the connection and registers anew; requests sent through the engine need it up
        settleUntil { RegistrationService.isConnected() }
        return home
    }

    /** The contact picker that [opener] started: its first contact is tapped and the choice confirmed. */
    fun pickFirstInPicker(opener: Activity) {
        val picker = launch<FragmentActivity>(shadowOf(opener).nextStartedActivity)
        settle()
        val contacts = picker.findViewById<View>(R.id.recycler_view_send_contact) as ViewGroup
        contacts.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        contacts.layout(0, 0, 1000, 2000)
        contacts.getChildAt(0).performClick()
        picker.findViewById<View>(R.id.multi_select_functional_button).performClick()
    }

    /** Signs Ann up with Bob Stone (+37491000001), an app user, among her device contacts, once the app knows him as one. */
    fun signUpWithBob(bobSignedIn: Boolean = true): FragmentActivity {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        DeviceContactsProvider.install()
        DeviceContactsProvider.add("Bob Stone", "+37491000001")
        BackendServer.register("37491000001", "Bob", "Stone")
        if (bobSignedIn) EngineStandIn.signIn("37491000001")
        val home = signUp("ann_lee")
        settleUntil { ZangiEngine.getInstance().zangiContactService.getZangiContacts().isNotEmpty() }
        return home
    }
}
