package com.zalrebex.zangi.screens.phone.controls

import android.content.Intent
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.screens.phone.OutgoingCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A wired headset plugged in while the call rings: the route button reads headset, and speaker again once it is pulled out. */
@RunWith(RobolectricTestRunner::class)
class WiredHeadsetTest : OutgoingCall() {
    @Test
    fun theRouteFollowsTheWiredHeadset() {
        val app = RuntimeEnvironment.getApplication()
        val (_, screen) = ringingCall("wired_headset", false)
        val label = screen.findViewById<TextView>(R.id.video_phone_speaker_text)

        plug(1)
        assertEquals(app.getString(R.string.calling_label_headset), label.text.toString())
        plug(0)
        assertEquals(app.getString(R.string.calling_label_speaker), label.text.toString())
    }

    /** Android's sticky broadcast of the headset jack's state. */
    private fun plug(state: Int) {
        @Suppress("DEPRECATION")
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
            Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", "Headset").putExtra("microphone", 1))
        SignedInApp.settle(2)
    }
}
