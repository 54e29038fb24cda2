/*
 * Signs up, broadcasts ACTION_NEW_OUTGOING_CALL with a number in EXTRA_PHONE_NUMBER, settles and
 * checks that some log line under the tag "DialBroadcast Receiver" contains that number.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.content.Intent
import com.zalrebex.zangi.SignedInApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** A call that the device's own dialler places is logged by the app's receiver. */
@RunWith(RobolectricTestRunner::class)
class DialBroadcastReceiverTest {
    @Test
    fun anOutgoingCallOfTheDevicesDiallerIsLogged() {
        SignedInApp.signUp("dial_logger")
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+37491555111"))
        SignedInApp.settle(2)
        // ShadowLog records Log calls by tag; the tag must match exactly, space included.
        assertTrue(ShadowLog.getLogsForTag("DialBroadcast Receiver").any { it.msg.contains("+37491555111") })
    }
}
