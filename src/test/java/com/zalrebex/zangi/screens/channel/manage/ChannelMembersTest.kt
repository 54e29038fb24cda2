package com.zalrebex.zangi.screens.channel.manage

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.iGospel.components.IGAdministratorsItemView
import com.zalrebex.zangi.iGospel.fragments.MemberListFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The owner opens the channel's subscribers, and removes one through its dot menu: the server drops it. */
@RunWith(RobolectricTestRunner::class)
class ChannelMembersTest : OwnChannel() {
    @Test
    fun aSubscriberRemovedFromTheListLeavesTheChannel() {
        EngineStandIn.reset()
        val bob = "37455000111"
        val home = SignedInApp.signUp("ann_members")
        val uid = createChannel(home)
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        EngineStandIn.joinChannel(bob, uid)
        val info = openInfo(home)
        row(info, home.getString(R.string.ig_subscribers_text)).performClick()
        SignedInApp.settle()
        // The first fragment of that type is taken; first() throws if the subscribers row did not
        // open the list.
        val list = info.supportFragmentManager.fragments.filterIsInstance<MemberListFragment>().first()
        val rows = views(list.requireView()).filterIsInstance<RecyclerView>().first()
        fun bobsRow() = rows.let {
            // A RecyclerView creates child rows only after measure and layout. The helper re-lays
            // the list on every call, so rows bound after the data arrives are found too.
            it.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1000, 2000)
            (0 until it.childCount).map { i -> it.getChildAt(i) as IGAdministratorsItemView }.firstOrNull { r -> views(r).any { v -> (v as? android.widget.TextView)?.text?.contains("Bob") == true || (v as? android.widget.TextView)?.text?.contains(bob) == true } }
        }
        // A row counts as the subscriber's when any text in it contains either the name or the
        // number.
        SignedInApp.settleUntil { bobsRow() != null }
        bobsRow()!!.dotButton!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Invokes the popup's click listener directly with the delete item, rather than tapping a
        // rendered menu row.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.delete_item))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settleUntil { !EngineStandIn.roomMembers(uid)!!.containsKey(bob) }
        // Once the removal is done, the owner's own account must be the only member key left.
        assertEquals(setOf(EngineStandIn.appAccount()), EngineStandIn.roomMembers(uid)!!.keys)
    }
}
