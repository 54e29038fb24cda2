package com.zalrebex.zangi.screens.phone.incall

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.phone.CallUnavailableScreen
import com.zalrebex.zangi.screens.phone.OutgoingCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A call to Bob while he is signed out: the call screen says he is unavailable and offers its choices. */
abstract class UnavailableCall {

    protected val app = RuntimeEnvironment.getApplication()

    protected fun unavailableScreen(nickname: String): CallingFragmentActivity {
        EngineStandIn.reset()
        EngineStandIn.signIn(BOB)
        EngineStandIn.signOut(BOB)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val screen = OutgoingCall.callFromInfo(nickname, BOB, false)
        SignedInApp.settleUntil { screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is CallUnavailableScreen }
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.main_layout_general) is CallUnavailableScreen)
        return screen
    }

    /** Taps call out: the call screen opens anew and calls the callee's number out through the engine; returns the call's id. */
    protected fun callOut(screen: CallingFragmentActivity): String {
        val first = EngineStandIn.lastCallTo(BOB)
        screen.findViewById<View>(R.id.unavailable_keypad_button_image).performClick()
        val started = mutableListOf<Intent>()
        SignedInApp.settleUntil { started += generateSequence { shadowOf(app).nextStartedActivity }; started.any { it.component?.className == CallingFragmentActivity::class.java.name } }
        // the call screen is started with CLEAR_TOP: the one on top is closed and a new one opens
        screen.finish()
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen)
        SignedInApp.launch<CallingFragmentActivity>(started.first { it.component?.className == CallingFragmentActivity::class.java.name })
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(BOB) != first }
        return EngineStandIn.lastCallTo(BOB)
    }

    /** Call out from the unavailable screen with no credit: the engine refuses it and the call screen offers to add credit. */
    protected fun noCreditDialog(nickname: String): AlertDialog {
        assertEquals("no_credit", EngineStandIn.callState(callOut(unavailableScreen(nickname))))
        SignedInApp.settleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.send_invitation), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        return dialog
    }

    companion object {
        const val BOB = "37491000777"
    }
}
