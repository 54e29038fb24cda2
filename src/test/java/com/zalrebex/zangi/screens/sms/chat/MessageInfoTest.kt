/*
 * Creates a group of Bob, Carl and the app's account and sends a text into it, which only Bob
 * marks as seen. It then opens the message's info screen from the bubble's menu and checks that
 * the screen lists Bob under seen-by and Carl under delivered-to, in that order.
 */
package com.zalrebex.zangi.screens.sms.chat

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MessageInfoTest : ChatMessaging() {
    @Test
    fun aGroupMessagesInfoShowsWhoSawItAndWhoReceivedIt() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_info")
        val bob = "37455002001"
        val carl = "37455002002"
        BackendServer.register(bob, "Bob", "Stone"); EngineStandIn.signIn(bob)
        BackendServer.register(carl, "Carl", "Reed"); EngineStandIn.signIn(carl)
        // Bob creates the group with the app's account and Carl as members. The returned uid is
        // the jid that the group's row in the chat list carries.
        val uid = EngineStandIn.createGroup(bob, "Club", EngineStandIn.appAccount(), carl)
        SignedInApp.settle()
        chatRow(chatList(home), uid).performClick()
        SignedInApp.settle()
        val screen = chat(home)
        send(screen, "Hello club")
        // single() also checks that Bob received the text exactly once.
        val msgId = EngineStandIn.inbox(bob).single { it["kind"] == "message" }["msgId"] as String
        // Carl never marks it seen, which is why he is expected under delivered-to.
        EngineStandIn.markSeen(bob, msgId)
        SignedInApp.settle()

        rows(screen.getConversationScreen2()!!.recyclerView).filterIsInstance<ConversationItemView>().single { it.message?.msg == "Hello club" }.performClick()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        menu.performItemClick(null, (0 until menu.count).first { menu.adapter.getItem(it) == home.getString(R.string.msg_status_info) }, 0)
        // The info screen is started through the application, so its intent is read from the
        // application's shadow.
        val info = SignedInApp.launch<FragmentActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        SignedInApp.settle()

        val seenBy = home.getString(R.string.msg_status_seen_by)
        val deliveredTo = home.getString(R.string.msg_status_delivered_to)
        // each row names the member by name, or by number where no name is known
        fun who(text: String) = listOf(bob to "Bob", carl to "Carl").firstOrNull { (number, name) -> text.startsWith(name) || text.filter(Char::isDigit).endsWith(number) }?.second
        // From the info screen's single RecyclerView, keeps each text that is a section header or
        // that who() resolves to a member, drops all other text, and keeps row order.
        val shown = { rows(views(info.window.decorView).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().single()).flatMap { views(it) }
            .filterIsInstance<TextView>().mapNotNull { it.text.toString().let { t -> if (t == seenBy || t == deliveredTo) t else who(t) } } }
        // Waits for two headers and two names, because the rows may fill in after launch.
        SignedInApp.settleUntil { shown().size == 4 }
        // The order shows Bob under seen-by and Carl under delivered-to.
        assertEquals(listOf(seenBy, "Bob", deliveredTo, "Carl"), shown())
    }
}
