package com.zalrebex.zangi.screens.phone.incall

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Decline on the ringing notification turns the call down for the caller. */
@RunWith(RobolectricTestRunner::class)
class CallNotificationDeclineTest : CallNotification() {
    @Test
    fun declineOnTheNotificationTurnsTheCallDown() {
        val id = ringInTheBackground("note_decline")
        tap(R.id.decline_btn)
        assertEquals("declined", EngineStandIn.callState(id))
    }
}
