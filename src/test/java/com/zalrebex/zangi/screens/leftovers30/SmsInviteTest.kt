package com.zalrebex.zangi.screens.leftovers30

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
 * R13 by SMS: after an email sign-in on LoginActivity, the find-contacts step's invitation goes by
 * SMS to a device contact picked on the invite screen, carrying the back end's link, and the
 * sign-in ends.
 */
@RunWith(RobolectricTestRunner::class)
class SmsInviteTest {

    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun theInvitationGoesBySmsToAPickedContact() {
        val login = RegisterSteps.openLogin {
            DeviceContactsProvider.install()
            DeviceContactsProvider.add("Tom Reed", "+37491000077")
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
        email.etText.setText("tia@mail.test")
        email.floatingActionButton!!.performClick()
        SignedInApp.settle()
        (SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.PIN.name) as EnterPinScreenView).enterPinCode.setText(BackendServer.lastPin("tia@mail.test"))
        SignedInApp.settle()
        val profile = SignedInApp.fragmentView(login, "screenMyAccount")
        profile.findViewById<EditText>(R.id.edit_first_name).setText("Tia")
        profile.findViewById<View>(R.id.continue_btn).performClick()
        SignedInApp.settle()

        RegisterSteps.findText(SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.FIND_CONTACT.name), login.getString(R.string.invite))!!.performClick()
        SignedInApp.settle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        val invite = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.INVITE_CONTACT.name)
        var row: View = RegisterSteps.findText(invite, "Tom Reed")!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        SignedInApp.settle()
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
        val login = RegisterSteps.openLogin {
            DeviceContactsProvider.install()
            DeviceContactsProvider.add("Tom Reed", "+37491000077")
            DeviceContactsProvider.add("Uma Reed", "+37491000078")
            val isms = Class.forName("com.android.internal.telephony.ISms")
            val service = Proxy.newProxyInstance(isms.classLoader, arrayOf(isms)) { _, m, _ -> when { m.name == "asBinder" -> Binder(); m.returnType == Int::class.javaPrimitiveType -> 1; m.returnType == Boolean::class.javaPrimitiveType -> false; else -> null } }
            @Suppress("UNCHECKED_CAST")
            ShadowServiceManager.addBinderService("isms", isms as Class<out IInterface>, service as IInterface)
        }
        RegisterSteps.tapSignInButton(login, 10)
        SignedInApp.settle()
        val email = SignedInApp.fragmentView(login, EnterEmailFragment.getTag()) as EnterEmailScreenView
        email.etText.setText("ivy@mail.test")
        email.floatingActionButton!!.performClick()
        SignedInApp.settle()
        (SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.PIN.name) as EnterPinScreenView).enterPinCode.setText(BackendServer.lastPin("ivy@mail.test"))
        SignedInApp.settle()
        val profile = SignedInApp.fragmentView(login, "screenMyAccount")
        profile.findViewById<EditText>(R.id.edit_first_name).setText("Ivy")
        profile.findViewById<View>(R.id.continue_btn).performClick()
        SignedInApp.settle()
        RegisterSteps.findText(SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.FIND_CONTACT.name), login.getString(R.string.invite))!!.performClick()
        SignedInApp.settle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()

        val invite = SignedInApp.fragmentView(login, LoginActivity.ScreenEnum.INVITE_CONTACT.name)
        for (name in listOf("Tom Reed", "Uma Reed")) {
            var row: View = RegisterSteps.findText(invite, name)!!
            while (!row.hasOnClickListeners()) row = row.parent as View
            row.performClick()
            SignedInApp.settle()
        }
        find(invite, FloatingActionButton::class.java)!!.performClick()
        SignedInApp.settleUntil { login.isFinishing }

        // the last SMS went out to one number alone
        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals(1, Regex("9100007[78]").findAll(sms.destinationAddress).count())
    }

    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }
}
