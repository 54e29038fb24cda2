package com.zalrebex.zangi.screens.phone.controls

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.callout.CallOutDialog
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** A contact who is not a user: his info screen's rates show the back end's call-out rate, and its call out rings his phone. */
@RunWith(RobolectricTestRunner::class)
class CallOutRateTest {
    @Test
    fun theRatesDialogShowsTheRateAndCallsOut() {
        val app = RuntimeEnvironment.getApplication()
        EngineStandIn.reset()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        BackendServer.ensureStarted()
        BackendServer.setRate("AM", "374", "Armenia", 0.0512, 0.03)
        DeviceContactsProvider.install()
        DeviceContactsProvider.add("Carl Hill", "+$CARL")
        val home = SignedInApp.signUp("rate_seer")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        BackendServer.setBalance(EngineStandIn.appAccount(), 5.0)
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        SignedInApp.settle()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val list = home.findViewById<RecyclerView>(R.id.rv_contacts)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        (0 until list.childCount).map { list.getChildAt(it) }.first { row -> find(row) { it is TextView && it.text == "Carl Hill" } != null }.performClick()
        val info = SignedInApp.launch<FragmentActivity>(shadowOf(home).nextStartedActivity)
        find(info.window.decorView) { it is TextView && it.text == info.getString(R.string.rates_title) }!!.performClick()

        val rate = "0.0512 USD" + app.getString(R.string.value_minute)
        SignedInApp.settleUntil { (ShadowDialog.getLatestDialog() as? CallOutDialog)?.let { d -> find(d.window!!.decorView) { it is TextView && it.text == rate } } != null }
        val dialog = ShadowDialog.getLatestDialog() as CallOutDialog
        assertNotNull(find(dialog.window!!.decorView) { it is TextView && it.text == rate })
        val callOut = find(dialog.window!!.decorView) { it is TextView && it.text == app.getString(R.string.call_out) }!!
        (callOut.parent.parent as View).performClick()
        SignedInApp.launch<CallingFragmentActivity>(shadowOf(info).nextStartedActivity ?: shadowOf(app).nextStartedActivity)
        SignedInApp.settleUntil { EngineStandIn.lastCallTo(CARL)?.let { EngineStandIn.callState(it) } == "ringing" }
        assertEquals("ringing", EngineStandIn.callState(EngineStandIn.lastCallTo(CARL)))
    }

    companion object {
        const val CARL = "37491000444"
    }
}
