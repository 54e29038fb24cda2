/*
 * Two refusal paths of the add-subscribers screen's not-found item. In each, the owner creates a
 * channel and opens add subscribers. The owner then types text that matches no row and taps the
 * not-found item once it is visible. Text that is neither a number nor an email must produce the
 * invalid-email toast. A well-formed number with no account must produce the not-an-app-number
 * toast. In both cases the horizontal list of chosen contacts stays empty.
 */
package com.zalrebex.zangi.screens.channel.prompts

import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.channel.manage.OwnChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Typed text that is neither a number nor an email is refused with a toast, and nobody is picked. */
@RunWith(RobolectricTestRunner::class)
class ChannelInviteTypoTest : OwnChannel() {
    @Test
    fun textThatIsNoNumberOrEmailIsRefused() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_typo")
        createChannel(home)
        val info = openInfo(home)
        val screen = openAddSubscribers(info)
        // "zz" contains no digits and no at-sign, so it cannot be read as a number or an email.
        screen.searchView.setQuery("zz", false)
        SignedInApp.settleUntil { screen.notFoundContactItem.visibility == View.VISIBLE }
        screen.notFoundContactItem.performClick()
        SignedInApp.settle()
        // The invalid-email toast comes at once, so a single settle is enough before reading it.
        assertEquals(home.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast())
        // An item count of 0 shows that the refused text was not added as a pick.
        assertEquals(0, screen.horizontalRecyclerView.adapter!!.itemCount)
    }
}

/** A typed number that has no account is refused with the not-on-the-app toast, and nobody is picked. */
@RunWith(RobolectricTestRunner::class)
class ChannelInviteStrangerTest : OwnChannel() {
    @Test
    fun aNumberWithNoAccountIsRefused() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_stranger")
        createChannel(home)
        val info = openInfo(home)
        val screen = openAddSubscribers(info)
        // The number is never registered in this test, so the account lookup for it must fail.
        screen.searchView.setQuery("+37455000999", false)
        SignedInApp.settleUntil { screen.notFoundContactItem.visibility == View.VISIBLE }
        screen.notFoundContactItem.performClick()
        // The not-an-app-number toast depends on an account lookup, so the test polls for it
        // instead of settling once.
        SignedInApp.settleUntil { ShadowToast.getTextOfLatestToast() == home.getString(R.string.titel_not_zangi_number) }
        assertEquals(home.getString(R.string.titel_not_zangi_number), ShadowToast.getTextOfLatestToast())
        assertEquals(0, screen.horizontalRecyclerView.adapter!!.itemCount)
    }
}
