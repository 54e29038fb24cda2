/*
 * Drives the dial pad end to end. A number typed through the DialPad helpers fills the field,
 * sounds key tones and brings up a matching contact. Dialing then hands the started intent to
 * CallingFragmentActivity, and the test waits on EngineStandIn until the callee's call is ringing.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** Bob's number typed on the dial pad: each key sounds, his contact is suggested, and the call rings him. */
@RunWith(RobolectricTestRunner::class)
class DialPadCallTest : DialPad() {
    @Test
    fun aNumberTypedOnTheDialPadIsSuggestedAndCalled() {
        val pad = openDialPad()
        type(pad, "+37491000001")
        assertEquals("+37491000001", pad.findViewById<EditText>(R.id.screen_tab_dialer_editText_number).text.toString())
        // Twelve characters are typed but eleven tones are expected: one per digit and none for
        // the leading plus.
        assertEquals(11, ShadowToneGenerator.getPlayedTones().size)
        val suggestions = laidOut(pad.findViewById<RecyclerView>(R.id.recycler_contacts))
        assertTrue(texts(suggestions).any { it.contains("Bob Stone") })

        dialAndChoose(pad, 0)
        SignedInApp.launch<CallingFragmentActivity>(shadowOf(pad).nextStartedActivity)
        // The engine is queried by the number without its plus.
        SignedInApp.settleUntil { EngineStandIn.lastCallTo("37491000001") != null }
        assertEquals("ringing", EngineStandIn.callState(EngineStandIn.lastCallTo("37491000001")))
    }
}
