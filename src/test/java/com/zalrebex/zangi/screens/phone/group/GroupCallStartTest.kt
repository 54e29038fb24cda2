/*
 * Builds on GroupInfo: signs up a fresh account, creates "Friends" with createGroup, opens the
 * group's info and clicks the first clickable view whose texts include the call_from_message
 * label. It then waits for a "conference" message in bob's inbox carrying the group's uid, and
 * checks that ConferenceManager records the app's account as the call's initiator.
 */
package com.zalrebex.zangi.screens.phone.group

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.groupchat.manage.GroupInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Group info → Call: the group's other member is told of the call the app's account hosts. */
@RunWith(RobolectricTestRunner::class)
class GroupCallStartTest : GroupInfo() {
    @Test
    fun aCallStartedFromGroupInfoReachesTheGroupsMembers() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_host")
        val uid = createGroup(home, "Friends")
        val info = openInfo(home)
        // The label can sit inside the clickable view, so the match is on any clickable view whose
        // subtree holds the text.
        views(info.requireView()).first { it.hasOnClickListeners() && texts(it).contains(home.getString(R.string.call_from_message)) }.performClick()
        // The message reaches bob's inbox only after the app settles, so the test polls instead of
        // reading the inbox once.
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["kind"] == "conference" } }
        assertEquals(uid, EngineStandIn.inbox(bob).first { it["kind"] == "conference" }["roomName"])
        assertEquals(EngineStandIn.appAccount(), ConferenceManager.callInitiator)
    }
}
