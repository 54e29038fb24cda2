package com.zalrebex.zangi.screens.channel.manage

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner makes a subscriber admin from administrators → add admin: the server holds the new role. */
@RunWith(RobolectricTestRunner::class)
class ChannelAdminTest : OwnChannel() {
    @Test
    fun aSubscriberPickedOnAddAdminBecomesAdmin() {
        EngineStandIn.reset()
        val bob = "37455000111"
        val home = SignedInApp.signUp("ann_admins")
        val uid = createChannel(home)
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        EngineStandIn.joinChannel(bob, uid)
        // Bob's row is matched by either his name or his number, whichever it shows.
        pickOnChannelSettings(home, R.string.ig_administrators_text, R.string.add_admin_text, "Bob", bob)
        // The role change arrives asynchronously, so the test waits until Bob's value in the
        // member map is 2.
        SignedInApp.settleUntil { EngineStandIn.roomMembers(uid)!![bob] == 2 }
        assertEquals(2, EngineStandIn.roomMembers(uid)!![bob])
    }
}
