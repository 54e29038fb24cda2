package com.zalrebex.zangi.screens.register

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.zangi.screens.settings.more.settings.ScreenVerifayPhoneNumberFr
import com.zalrebex.zangi.screens.ui.EnterUserIdUI
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: the sign-in and number steps that several register tests walk alike. */
object RegisterSteps {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    fun findText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** LoginActivity, started by its explicit intent once the app has run; [before] sets up the device and back end ahead of the app's start. */
    fun openLogin(before: () -> Unit = {}): LoginActivity {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        before()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val login = SignedInApp.launch<LoginActivity>(Intent(app, LoginActivity::class.java))
        SignedInApp.settle()
        return login
    }

    /** Taps the sign-in screen's drawn button [dp] below its middle; the screen only knows its buttons' bounds once drawn. */
    fun tapSignInButton(login: LoginActivity, dp: Int) {
        val screen = SignedInApp.fragmentView(login, SignInFragment.getTag())
        screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
        val y = screen.height / 2f + dp * screen.resources.displayMetrics.density
        screen.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, screen.width / 2f, y, 0))
    }

    /** The find-contacts step skipped, the getting-started pages ended: waits until the app is signed in. */
    fun skipToEnd(login: LoginActivity) {
        findText(SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.FIND_CONTACT.name), login.getString(R.string.skip))!!.performClick()
        SignedInApp.settle()
        login.gettingStartedEnded()
        SignedInApp.settleUntil { login.isFinishing && EngineStandIn.isRegistered() }
    }

    /** More tab → my account; returns the account screen. */
    fun openAccount(home: FragmentActivity): FragmentActivity {
        HomeActivity.tabLayout.getTabAt(3)!!.select()
        SignedInApp.settle()
        home.supportFragmentManager.fragments.first { it is ScreenTabMore }.requireView().findViewById<View>(R.id.my_accaunt).performClick()
        val account = SignedInApp.launch<FragmentActivity>(app.nextStartedActivity)
        SignedInApp.settle()
        return account
    }

    /** My account's verify-number row, the registration screen, and the Armenian number [local]. */
    fun enterNumber(account: FragmentActivity, local: String): RegistrationActivity {
        account.findViewById<View>(R.id.layout_verify_phone_number).performClick()
        val verify = SignedInApp.launch<FragmentActivity>(app.nextStartedActivity)
        SignedInApp.settle()
        (verify.supportFragmentManager.fragments.first().requireView() as ScreenVerifayPhoneNumberFr).verifayPhoneNumberLayout.performClick()
        val registration = SignedInApp.launch<RegistrationActivity>(app.nextStartedActivity)
        SignedInApp.settle()
        val form = SignedInApp.fragmentView(registration, RegistrationActivity.RegistrationStep.ENTER_USER_ID.name) as EnterUserIdUI
        form.switchScreenButton.performClick()
        form.countryCode.setText("374")
        form.userId.setText(local)
        form.floatingActionButton!!.performClick()
        SignedInApp.settle()
        return registration
    }
}
