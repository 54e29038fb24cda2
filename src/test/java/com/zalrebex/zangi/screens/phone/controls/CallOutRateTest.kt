/*
 * Uses ContactRates to open the rates dialog for a contact whose number is CARL's, funds the app's
 * account and waits for the CallOutDialog to show "0.0512 USD" plus the per-minute suffix, the
 * rate that tapRates gives the "AM"/"374" entry. It then clicks the clickable ancestor of the Call
 * out label, launches the calling activity from whichever queue received the start and waits until
 * the engine reports the call to CARL as ringing.
 */
package com.zalrebex.zangi.screens.phone.controls

import android.view.View
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.callout.CallOutDialog
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A contact who is not a user: his info screen's rates show the back end's call-out rate, and its call out rings his phone. */
@RunWith(RobolectricTestRunner::class)
class CallOutRateTest : ContactRates() {
    @Test
    fun theRatesDialogShowsTheRateAndCallsOut() {
        val info = tapRates("rate_seer", "+$CARL")
        // Set after tapRates, which resets the engine and signs up the account that appAccount
        // names.
        BackendServer.setBalance(EngineStandIn.appAccount(), 5.0)
        val rate = "0.0512 USD" + app.getString(R.string.value_minute)
        // The safe cast yields null while no dialog or a different kind of dialog is the latest,
        // so polling continues until the rate text is drawn in a CallOutDialog.
        SignedInApp.settleUntil { (ShadowDialog.getLatestDialog() as? CallOutDialog)?.let { d -> find(d.window!!.decorView) { it is TextView && it.text == rate } } != null }
        val dialog = ShadowDialog.getLatestDialog() as CallOutDialog
        assertNotNull(find(dialog.window!!.decorView) { it is TextView && it.text == rate })
        val callOut = find(dialog.window!!.decorView) { it is TextView && it.text == app.getString(R.string.call_out) }!!
        (callOut.parent.parent as View).performClick()
        // The start may be recorded on the info activity or on the application, so the activity's
        // queue is read first and the application's is the fallback.
        SignedInApp.launch<CallingFragmentActivity>(shadowOf(info).nextStartedActivity ?: shadowOf(app).nextStartedActivity)
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(CARL)?.let { EngineStandIn.callState(it) } == "ringing" }
        assertEquals("ringing", EngineStandIn.callState(EngineStandIn.lastCallTo(CARL)))
    }

    companion object {
        const val CARL = "37491000444"
    }
}
