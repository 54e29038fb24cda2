package com.zalrebex.zangi.screens.channel.manage

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.Rows
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.contacts.ContactSteps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner invites a contact from subscribers → add subscribers: the server checks the number, then the contact is subscribed. */
@RunWith(RobolectricTestRunner::class)
class ChannelInviteTest : OwnChannel() {
    @Test
    fun aContactInvitedFromTheSubscribersListIsSubscribed() {
        val carl = ContactSteps.CARL
        val home = ContactSteps.signUpWithCarl("ann_inviter")
        val uid = createChannel(home)
        val info = openInfo(home)
        val screen = openAddSubscribers(info)
        val rows = screen.contactsRecyclerView
        // Contacts fill the picker asynchronously, so the test waits for Carl's row before tapping
        // it.
        SignedInApp.settleUntil { Rows.showing(rows, "Carl") != null }
        Rows.showing(rows, "Carl")!!.performClick()
        SignedInApp.settle()
        // Confirm sends the pick. The member keys must then be exactly the owner's account and
        // Carl.
        screen.confirmButton.performClick()
        SignedInApp.settleUntil { EngineStandIn.roomMembers(uid)!!.containsKey(carl) }
        assertEquals(setOf(EngineStandIn.appAccount(), carl), EngineStandIn.roomMembers(uid)!!.keys)
    }
}
