package com.zalrebex.zangi.screens.channel

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.ScreenTabSMS
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A channel made from the contacts tab's "create channel" row: on the server, in the chat list, and its posts reach a subscriber. */
@RunWith(RobolectricTestRunner::class)
class ChannelCreateTest {
    /**
     * Bob is registered only after the channel exists, so the channel is made by the app's
     * account.
     */
    private val bob = "37455000111"

    @Test
    fun aChannelMadeInTheAppShowsAndReachesASubscriber() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_chan")
        val (form, screen) = NewChannel.open(home, "Daily News", "News every day")
        // Public is ticked, and settle runs the click's work before NewChannel.confirm reads the
        // form.
        screen.publicCheckBox.performClick()
        SignedInApp.settle()
        val uid = NewChannel.confirm(home, form)
        assertEquals("Daily News", EngineStandIn.roomTitle(uid))

        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        EngineStandIn.joinChannel(bob, uid)
        // The chat that NewChannel.confirm waited for is the first SmsConversationScreen under
        // home, so the post goes into the new channel.
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        chat.bottomSheet!!.messageInput!!.setText("First post")
        SignedInApp.settle()
        chat.bottomSheet!!.findViewById<View>(R.id.send_button).performClick()
        // Delivery is asynchronous, so the test waits for the text in Bob's inbox; the assertion
        // also checks that the entry's kind is message.
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).any { it["msg"] == "First post" } }
        assertTrue(EngineStandIn.inbox(bob).any { it["kind"] == "message" && it["msg"] == "First post" })

        // Back closes the open chat, and pager page 0 is then selected to reach the chat list.
        home.onBackPressed()
        home.findViewById<ViewPager>(R.id.pager).currentItem = 0
        SignedInApp.settle()
        val rows = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().first().requireView().findViewById<RecyclerView>(R.id.tab_sms_recycler_view)
        // The list is measured and laid out at a fixed 1000 by 2000 so it creates child rows; the
        // row texts are searched only after that.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1000, 2000)
        assertTrue(NewChannel.views(rows).mapNotNull { (it as? TextView)?.text?.toString() }.contains("Daily News"))
    }
}
