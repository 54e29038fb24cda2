/*
 * Signs in by phone with a number the back end registered beforehand. The link at the bottom of
 * the sign-in screen is reached by a raw touch, and the number is confirmed in a dialog. A PIN
 * with every digit changed must be refused and the sent PIN accepted. The profile and slides are
 * then passed until the engine registers the number.
 */
package com.zalrebex.zangi.screens.register

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.register.EnterEmailFragment
import com.zalrebex.zangi.screens.register.EnterEmailScreenView
import com.zalrebex.zangi.screens.register.EnterPinScreenView
import com.zalrebex.zangi.screens.register.LoginActivity
import com.zalrebex.zangi.screens.register.RegisterSteps
import com.zalrebex.zangi.screens.register.LoginDialogView
import com.zalrebex.zangi.screens.register.SignInFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Sign-in by phone on LoginActivity, which the system starts by its explicit intent: the "signed in
 * before" link opens the number screen; a number that another phone registered gets its PIN by
 * SMS; a wrong PIN is refused, the right one signs in under the number.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneSignInTest {

    /**
     * Searches depth-first in child order and returns the first view of the given type, so it
     * finds the dialog's content wherever it sits in the decor view.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun aRegisteredNumberSignsInByItsSmsPin() {
        // The lambda registers 37491000042 with the back end, so the number already has an account
        // when it is entered.
        val login = RegisterSteps.openLogin { BackendServer.register("37491000042", "Nora", "Hale") }

        // the link at the bottom of the drawn sign-in screen
        val signIn = SignedInApp.fragmentView(login, SignInFragment.getTag())
        signIn.draw(Canvas(Bitmap.createBitmap(signIn.width, signIn.height, Bitmap.Config.ARGB_8888)))
        // The touch lands 35 dp above the bottom edge at mid-width. At density 2.0 and a height of
        // 1600 px, y is 1600 - 70 = 1530.
        val y = signIn.height - 35 * signIn.resources.displayMetrics.density
        val now = SystemClock.uptimeMillis()
        signIn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, signIn.width / 2f, y, 0))
        SignedInApp.settle()
        val phone = SignedInApp.fragmentView(login, EnterEmailFragment.getTag()) as EnterEmailScreenView
        phone.countryCode.setText("374")
        SignedInApp.settle()
        phone.etText.setText("91000042")
        phone.floatingActionButton!!.performClick()
        SignedInApp.settle()
        find(ShadowDialog.getLatestDialog().window!!.decorView, LoginDialogView::class.java)!!.okButton.performClick()
        SignedInApp.settle()

        val pin = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.PIN.name) as EnterPinScreenView
        val sent = BackendServer.lastPin("37491000042")
        // Adds one to each digit modulo 10, so every digit differs from the sent PIN; for example,
        // 4709 becomes 5810.
        pin.enterPinCode.setText(sent.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        SignedInApp.settle()
        assertTrue(AlertDialogHelper.getCurrentDialog().isShowing)
        assertFalse(EngineStandIn.isRegistered())
        // Dismissed so that the correct PIN is entered with no alert left open.
        AlertDialogHelper.getCurrentDialog().dismiss()
        pin.enterPinCode.setText(sent)
        SignedInApp.settle()

        val profile = SignedInApp.fragmentView(login, "screenMyAccount")
        profile.findViewById<EditText>(R.id.edit_first_name).setText("Nora")
        profile.findViewById<View>(R.id.continue_btn).performClick()
        SignedInApp.settle()
        val next = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.GETTING_STARTED.name).findViewById<View>(R.id.next_button_id)
        // At most eight Next clicks. The guard stops clicking once the activity is finishing, but
        // each round still settles twice.
        repeat(8) {
            if (!login.isFinishing) next.performClick()
            SignedInApp.settle(2)
        }
        // Waits on the engine's state rather than on a fixed number of settles.
        SignedInApp.settleUntil { EngineStandIn.isRegistered() }
        assertEquals("37491000042", EngineStandIn.appAccount())
    }
}
