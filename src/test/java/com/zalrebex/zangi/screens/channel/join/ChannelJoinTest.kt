package com.zalrebex.zangi.screens.channel.join

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.zangi.NativeContactsHandlerActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A channel's link opens it for a user who is not subscribed; its subscribe button joins it. */
abstract class ChannelJoin {
    protected val bob = "37455000222"

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    protected fun posts(chat: SmsConversationScreen) = chat.adapter!!.getMessages().map { it.msg }

    /** Bob, signed in, owns the channel Daily News (link name dailynews): returns its uid. */
    protected fun bobsChannel(): String {
        EngineStandIn.reset()
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        return EngineStandIn.createChannel(bob, "Daily News", "dailynews")
    }

    /** Ann follows Bob's channel link from [home]; returns the channel as the link opens it. */
    protected fun openByLink(home: Activity): SmsConversationScreen {
        Robolectric.buildActivity(NativeContactsHandlerActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://chatapp.example/dl/dailynews"))).setup()
        var opened: Intent? = null
        SignedInApp.settleUntil {
            opened = generateSequence { shadowOf(home.application).nextStartedActivity }.firstOrNull { it.component?.className == EmptyActivity::class.java.name }
            opened != null
        }
        val host = SignedInApp.launch<EmptyActivity>(opened!!)
        SignedInApp.settle()
        val chat = host.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().first()
        return chat
    }

    /** Ann follows Bob's channel link and taps subscribe; returns the open channel. */
    protected fun openByLinkAndJoin(uid: String, nickname: String): SmsConversationScreen {
        val home = SignedInApp.signUp(nickname)
        val chat = openByLink(home)
        assertEquals(uid, chat.conversation2!!.conversationJid)
        assertEquals(View.GONE, chat.bottomSheet!!.visibility)
        views(chat.requireView()).filterIsInstance<TextView>().first { it.isShown && it.text == "Subscribe" }.performClick()
        SignedInApp.settleUntil { chat.bottomSheet!!.visibility == View.VISIBLE }
        return chat
    }
}

@RunWith(RobolectricTestRunner::class)
class ChannelJoinTest : ChannelJoin() {
    @Test
    fun joiningByTheChannelLinkBringsTheOwnersNextPost() {
        val uid = bobsChannel()
        val chat = openByLinkAndJoin(uid, "ann_join")
        assertTrue(EngineStandIn.roomMembers(uid)!!.containsKey(EngineStandIn.appAccount()))

        EngineStandIn.sendText(bob, uid, "Morning post")
        SignedInApp.settleUntil { posts(chat).contains("Morning post") }
        assertTrue(posts(chat).contains("Morning post"))
    }
}

/** The channel's posts from before the join (its first page, asked for on joining) reach the open channel. */
@RunWith(RobolectricTestRunner::class)
class ChannelOlderPostsTest : ChannelJoin() {
    @Test
    fun joiningBringsThePostsMadeBeforeIntoTheOpenChannel() {
        val uid = bobsChannel()
        EngineStandIn.sendText(bob, uid, "Yesterday's post")
        val chat = openByLinkAndJoin(uid, "ann_reader")
        SignedInApp.settleUntil { posts(chat).contains("Yesterday's post") }
        assertTrue(posts(chat).contains("Yesterday's post"))
    }
}
