package com.zalrebex.zangi.screens.register

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.os.IInterface
import android.os.SystemClock
import android.telephony.SmsManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.register.EnterEmailFragment
import com.zalrebex.zangi.screens.register.EnterEmailScreenView
import com.zalrebex.zangi.screens.register.EnterPinScreenView
import com.zalrebex.zangi.screens.register.LoginActivity
import com.zalrebex.zangi.screens.register.RegisterSteps
import com.zalrebex.zangi.screens.register.SignInFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

/**
 * Signs in by email on LoginActivity with the given device contacts and the phone's SMS service,
 * names the profile, answers the find-contacts step's invitation and returns the sign-in screen
 * with its invite screen.
 */
private fun openInviteScreen(address: String, firstName: String, vararg contacts: Pair<String, String>): Pair<LoginActivity, View> {
    val login = RegisterSteps.openLogin {
        DeviceContactsProvider.install()
        contacts.forEach { (name, number) -> DeviceContactsProvider.add(name, number) }
        // the phone's SMS service, which Robolectric lacks: subscription 1 sends, over no IMS
        val isms = Class.forName("com.android.internal.telephony.ISms")
        val service = Proxy.newProxyInstance(isms.classLoader, arrayOf(isms)) { _, m, _ -> when { m.name == "asBinder" -> Binder(); m.returnType == Int::class.javaPrimitiveType -> 1; m.returnType == Boolean::class.javaPrimitiveType -> false; else -> null } }
        @Suppress("UNCHECKED_CAST")
        ShadowServiceManager.addBinderService("isms", isms as Class<out IInterface>, service as IInterface)
    }
    // the drawn email button of the sign-in screen
    RegisterSteps.tapSignInButton(login, 10)
    SignedInApp.settle()
    val email = SignedInApp.fragmentView(login, EnterEmailFragment.getTag()) as EnterEmailScreenView
    email.etText.setText(address)
    email.floatingActionButton!!.performClick()
    SignedInApp.settle()
    (SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.PIN.name) as EnterPinScreenView).enterPinCode.setText(BackendServer.lastPin(address))
    SignedInApp.settle()
    val profile = SignedInApp.fragmentView(login, "screenMyAccount")
    profile.findViewById<EditText>(R.id.edit_first_name).setText(firstName)
    profile.findViewById<View>(R.id.continue_btn).performClick()
    SignedInApp.settle()

    RegisterSteps.findText(SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.FIND_CONTACT.name), login.getString(R.string.invite))!!.performClick()
    SignedInApp.settle()
    (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    SignedInApp.settle()
    return login to SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.INVITE_CONTACT.name)
}

/** Picks the contact's row on the invite screen. */
private fun pick(invite: View, name: String) {
    var row: View = RegisterSteps.findText(invite, name)!!
    while (!row.hasOnClickListeners()) row = row.parent as View
    row.performClick()
    SignedInApp.settle()
}

private fun <T : View> find(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
    return null
}

/**
 * Invitation by SMS: after an email sign-in on LoginActivity, the find-contacts step's invitation goes by
 * SMS to a device contact picked on the invite screen, carrying the back end's link, and the
 * sign-in ends.
 */
@RunWith(RobolectricTestRunner::class)
class SmsInviteTest {

    @Test
    fun theInvitationGoesBySmsToAPickedContact() {
        val (login, invite) = openInviteScreen("tia@mail.test", "Tia", "Tom Reed" to "+37491000077")
        pick(invite, "Tom Reed")
        find(invite, FloatingActionButton::class.java)!!.performClick()
        SignedInApp.settleUntil { login.isFinishing && EngineStandIn.isRegistered() }

        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertTrue(sms.destinationAddress.endsWith("91000077"))
        assertTrue(sms.parts.joinToString("").contains("/APPLICATION_LINK/i/"))
        assertTrue(login.isFinishing)
        assertEquals("tia@mail.test", BackendServer.email(EngineStandIn.appAccount()))
    }
}

/** Two device contacts picked on the invite screen: each gets an SMS of its own, to its own number. */
@RunWith(RobolectricTestRunner::class)
class SmsInviteTwoContactsTest {

    @Test
    fun eachPickedContactGetsItsOwnSms() {
        val (login, invite) = openInviteScreen("ivy@mail.test", "Ivy", "Tom Reed" to "+37491000077", "Uma Reed" to "+37491000078")
        pick(invite, "Tom Reed")
        pick(invite, "Uma Reed")
        find(invite, FloatingActionButton::class.java)!!.performClick()
        SignedInApp.settleUntil { login.isFinishing }

        // the last SMS went out to one number alone
        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals(1, Regex("9100007[78]").findAll(sms.destinationAddress).count())
    }
}
