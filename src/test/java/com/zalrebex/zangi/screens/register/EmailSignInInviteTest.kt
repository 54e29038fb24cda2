package com.zalrebex.zangi.screens.register

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * R10 and R13 on LoginActivity, which the system starts by its explicit intent: sign-in by email
 * and the PIN mailed to it, a profile name, then the find-contacts step shares the back end's
 * invitation link and is skipped to the end.
 */
@RunWith(RobolectricTestRunner::class)
class EmailSignInInviteTest {

    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the drawn email button of the sign-in screen, which only knows its bounds once drawn. */
    private fun tapEmailButton(screen: View) {
        screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
        val density = screen.resources.displayMetrics.density
        val y = screen.height / 2f + 10 * density
        val down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, screen.width / 2f, y, 0)
        screen.dispatchTouchEvent(down)
    }

    @Test
    fun anEmailSignInEndsOnTheInvitationStep() {
        EngineStandIn.reset()
        BackendServer.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val login = SignedInApp.launch<LoginActivity>(Intent(app, LoginActivity::class.java))
        SignedInApp.settle()

        tapEmailButton(SignedInApp.fragmentView(login, SignInFragment.getTag()))
        SignedInApp.settle()
        val email = SignedInApp.fragmentView(login, EnterEmailFragment.getTag()) as EnterEmailScreenView
        email.etText.setText("lea@mail.test")
        email.floatingActionButton!!.performClick()
        SignedInApp.settle()
        val pin = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.PIN.name) as EnterPinScreenView
        pin.enterPinCode.setText(BackendServer.lastPin("lea@mail.test"))
        SignedInApp.settle()

        val profile = SignedInApp.fragmentView(login, "screenMyAccount")
        profile.findViewById<EditText>(R.id.edit_first_name).setText("Lea")
        profile.findViewById<View>(R.id.continue_btn).performClick()
        SignedInApp.settle()
        val findContacts = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.FIND_CONTACT.name)
        findText(findContacts, login.getString(R.string.invite))!!.performClick()
        SignedInApp.settle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        SignedInApp.settle()
        val share = shadowOf(login).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/APPLICATION_LINK/i/"))

        findText(findContacts, login.getString(R.string.skip))!!.performClick()
        SignedInApp.settle()
        login.gettingStartedEnded()
        SignedInApp.settleUntil { login.isFinishing && EngineStandIn.isRegistered() }
        assertTrue(login.isFinishing)
        val number = AppUtils.getIdentityDisplayName()!!
        assertEquals("lea@mail.test", BackendServer.email(number))
        assertEquals(number, EngineStandIn.appAccount())
    }
}
