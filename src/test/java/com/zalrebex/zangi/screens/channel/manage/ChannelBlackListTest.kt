package com.zalrebex.zangi.screens.channel.manage

import android.view.View
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.iGospel.fragments.ChannelSettingsFragment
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
        val info = openInfo(home)
        row(info, home.getString(R.string.ig_black_list_text)).performClick()
        SignedInApp.settle()
        row(info, home.getString(R.string.add_block_list_text)).let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        SignedInApp.settle()
        val rows = views(info.supportFragmentManager.fragments.filterIsInstance<ChannelSettingsFragment>().first().requireView())
            .filterIsInstance<androidx.recyclerview.widget.RecyclerView>().first()
        fun bobsRow() = rows.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1000, 2000)
            (0 until it.childCount).map { i -> it.getChildAt(i) }.firstOrNull { r -> views(r).any { v -> (v as? TextView)?.text?.let { t -> t.contains("Bob") || t.contains(bob) } == true } }
        }
        SignedInApp.settleUntil { bobsRow() != null }
        bobsRow()!!.performClick()
        SignedInApp.settleUntil { !EngineStandIn.roomMembers(uid)!!.containsKey(bob) }
        assertEquals(setOf(EngineStandIn.appAccount()), EngineStandIn.roomMembers(uid)!!.keys)
    }
}
