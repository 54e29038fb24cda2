/*
 * Adds two subscribers from the owner's add-subscribers screen in two different ways. One account
 * is given a nickname on the backend and is picked from the search results for that nickname. The
 * other is typed as a full number with a leading plus and picked through the not-found item. Each
 * pick must grow the horizontal list of chosen contacts by one before the next step runs.
 * Confirming must leave the channel with exactly the owner and both picks.
 */
package com.zalrebex.zangi.screens.channel.prompts

import android.view.View
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.channel.manage.OwnChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Subscribers → add subscribers: Dan found on the server by his nickname, Eve by her number typed in full; both are subscribed. */
@RunWith(RobolectricTestRunner::class)
class ChannelInviteSearchTest : OwnChannel() {
    @Test
    fun aServerFoundUserAndATypedNumberAreSubscribed() {
        EngineStandIn.reset()
        val dan = "37455000444"
        val eve = "37455000555"
        // The backend has to be running before register and setNickname are called on it.
        BackendServer.ensureStarted()
        BackendServer.register(dan, "Dan", "Gray")
        BackendServer.setNickname(dan, "danreads")
        BackendServer.register(eve, "Eve", "Moss")
        val home = SignedInApp.signUp("ann_searcher")
        val uid = createChannel(home)
        val info = openInfo(home)
        val screen = openAddSubscribers(info)
        fun dansRow() = screen.contactsRecyclerView.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1000, 2000)
            (0 until it.childCount).map { i -> it.getChildAt(i) }.firstOrNull { r -> views(r).any { v -> (v as? TextView)?.text?.contains("Dan") == true } }
        }
        // Searching by the nickname alone checks that the server lookup matches nicknames, not
        // only names or numbers.
        screen.searchView.setQuery("danreads", false)
        SignedInApp.settleUntil { dansRow() != null }
        dansRow()!!.performClick()
        // The horizontal list shows the chosen contacts; a count of 1 confirms the first pick
        // before the query is replaced.
        SignedInApp.settleUntil { screen.horizontalRecyclerView.adapter!!.itemCount == 1 }
        screen.searchView.setQuery("+$eve", false)
        // A typed number with no matching row makes the not-found item visible; tapping it picks
        // the number as typed.
        SignedInApp.settleUntil { screen.notFoundContactItem.visibility == View.VISIBLE }
        screen.notFoundContactItem.performClick()
        SignedInApp.settleUntil { screen.horizontalRecyclerView.adapter!!.itemCount == 2 }
        screen.confirmButton.performClick()
        // The wait ends at 3 members: the owner plus the two picked accounts.
        SignedInApp.settleUntil { EngineStandIn.roomMembers(uid)!!.size == 3 }
        assertEquals(setOf(EngineStandIn.appAccount(), dan, eve), EngineStandIn.roomMembers(uid)!!.keys)
    }
}
