package com.zalrebex.zangi.screens.channel.manage

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.channel.join.ChannelJoin
import com.zalrebex.zangi.screens.sms.ScreenTabSMS
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat list's search finds a channel on the server; opened from the results, it offers Subscribe, which joins it. */
@RunWith(RobolectricTestRunner::class)
class ChannelSearchJoinTest : ChannelJoin() {
    /**
     * Depth-first flattening of a view tree, parent first, used to search every nested TextView.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aChannelFoundBySearchIsJoinedWithSubscribe() {
        val uid = bobsChannel()
        val home = SignedInApp.signUp("ann_search")
        // Page 0 is set so the search below and the tab_sms recycler belong to the page the user
        // is looking at.
        home.findViewById<ViewPager>(R.id.pager).currentItem = 0
        // Drains pending work so the toolbar menu reflects the selected page before it is read.
        SignedInApp.settle()
        val menu = (home as HomeActivity).toolbar.menu
        (menu.findItem(R.id.searchSms).actionView as SearchView).setQuery("Daily", false)
        val rows = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first().requireView().findViewById<RecyclerView>(R.id.tab_sms_recycler_view)
        // Lays the list out at an exact 1000×2000 on every call, because rows bound after search
        // results arrive only exist after a new layout.
        fun row() = rows.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1000, 2000)
            (0 until it.childCount).map { i -> it.getChildAt(i) }.firstOrNull { r -> views(r).any { v -> (v as? TextView)?.text?.toString() == "Daily News" } }
        }
        // Server search results arrive asynchronously; polling repeats the layout until the
        // matching row exists.
        SignedInApp.settleUntil { row() != null }
        row()!!.performClick()
        SignedInApp.settle()
        // If the tap put no conversation fragment on the home activity, the queued intent is
        // launched as an EmptyActivity and its fragment is used.
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().firstOrNull()
            ?: SignedInApp.launch<EmptyActivity>(shadowOf(home).nextStartedActivity).also { SignedInApp.settle() }
                .supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        // isShown filters out hidden copies of the same label, so only the Subscribe button the
        // user sees is tapped.
        views(chat.requireView()).filterIsInstance<TextView>().first { it.isShown && it.text == "Subscribe" }.performClick()
        SignedInApp.settleUntil { EngineStandIn.roomMembers(uid)!!.containsKey(EngineStandIn.appAccount()) }
        assertTrue(EngineStandIn.roomMembers(uid)!!.containsKey(EngineStandIn.appAccount()))
    }
}
