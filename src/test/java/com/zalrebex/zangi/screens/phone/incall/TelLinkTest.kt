/*
 * Sends a tel: VIEW intent as another app would and follows where it leads. The manifest resolves
 * it to CallActivity, which hands off to HomeActivity, which opens ScreenDialerActivity with the
 * number filled in. From there the call is placed with the DialPad helpers and checked as ringing
 * in EngineStandIn.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallActivity
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A tel: link tapped in another app opens the dial pad with its number, and the call is placed from there. */
@RunWith(RobolectricTestRunner::class)
class TelLinkTest : DialPad() {
    @Test
    fun aTelLinkFillsTheDialPadAndIsCalled() {
        // The pad is opened and closed at once, and only the pad that the link opens is used
        // below.
        openDialPad().finish()
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("tel:+374 (91) 000-001"))
        // The component is set from what the package manager resolves, so the test goes through
        // the app's own intent filter.
        link.component = app.packageManager.resolveActivity(link, 0)!!.activityInfo.let { android.content.ComponentName(it.packageName, it.name) }
        assertEquals(CallActivity::class.java.name, link.component!!.className)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val call = SignedInApp.launch<CallActivity>(link)
        SignedInApp.settle()
        val home = SignedInApp.launch<HomeActivity>(shadowOf(call).nextStartedActivity ?: shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        val pad = SignedInApp.launch<ScreenDialerActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        // The spaces, parentheses and hyphen of the link are gone from the field: "+374 (91)
        // 000-001" reads "+37491000001".
        assertEquals("+37491000001", pad.findViewById<EditText>(R.id.screen_tab_dialer_editText_number).text.toString())

        dialAndChoose(pad, 0)
        SignedInApp.launch<CallingFragmentActivity>(shadowOf(pad).nextStartedActivity)
        SignedInApp.settleUntil { EngineStandIn.lastCallTo("37491000001") != null }
        assertEquals("ringing", EngineStandIn.callState(EngineStandIn.lastCallTo("37491000001")))
    }
}
