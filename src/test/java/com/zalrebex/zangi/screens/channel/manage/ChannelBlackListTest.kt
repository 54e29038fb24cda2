package com.zalrebex.zangi.screens.channel.manage

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner puts a subscriber on the black list from black list → add: the server takes it out of the channel. */
@RunWith(RobolectricTestRunner::class)
class ChannelBlackListTest : OwnChannel() {
    @Test
    fun aSubscriberPutOnTheBlackListLeavesTheChannel() {
        EngineStandIn.reset()
        val bob = "37455000111"
        val home = SignedInApp.signUp("ann_blocker")
        val uid = createChannel(home)
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        EngineStandIn.joinChannel(bob, uid)
        // Bob's row is matched by either his name or his number.
        pickOnChannelSettings(home, R.string.ig_black_list_text, R.string.add_block_list_text, "Bob", bob)
        // Removal is awaited by Bob's key leaving the member map. After that, the owner's account
        // must be the only key left.
        SignedInApp.settleUntil { !EngineStandIn.roomMembers(uid)!!.containsKey(bob) }
        assertEquals(setOf(EngineStandIn.appAccount()), EngineStandIn.roomMembers(uid)!!.keys)
    }
}
