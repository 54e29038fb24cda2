/*
 * Holds the shared steps that chat tests here and in other packages build on: other accounts are
 * set up, a chat is opened, text is typed and sent, the chat list and view trees are walked, and
 * items are picked from a message's menu. These are followed by tests of sending, receiving,
 * searching, deleting and editing. Each test in this file starts from EngineStandIn.reset() and a
 * sign-up under its own name, and uses numbers not shared with the other tests here. The helpers
 * that act on the UI call SignedInApp.settle() before returning, so callers can read the result
 * right away.
 */
package com.zalrebex.zangi.screens.sms

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.ConversationListItem
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.screens.ZangiConversationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** One-to-one chat: texts make the round trip between the app and other accounts; the chat list. */
abstract class ChatMessaging {

    /** Other accounts each write [text] to the app, or just sign in when it is null. */
    protected fun others(vararg texts: Pair<String, String?>) {
        // Every number is registered under the same name, Bob Stone, so tests tell these accounts
        // apart by number, never by name. A text is sent only after its sender signs in.
        texts.forEach { (number, text) ->
            BackendServer.register(number, "Bob", "Stone"); EngineStandIn.signIn(number)
            text?.let { EngineStandIn.sendText(number, EngineStandIn.appAccount(), it) }
        }
        // the app stores what arrives off the main thread: wait (a busy machine is slow) until each chat is stored
        repeat(100) { if (texts.all { it.second == null || ZangiEngine.getInstance().storageService.getConversation(it.first) != null }) return; SignedInApp.settle(1) }
    }

    /**
     * Takes the last SmsConversationScreen among the home's fragments, so after a chat is reopened
     * it returns the newest one. last() throws if no chat is open.
     */
    protected fun chat(home: FragmentActivity) = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last()

    /** Opens the chat as a contact's click does and sends the texts from its bottom panel. */
    protected fun sendFromChat(home: FragmentActivity, to: String, vararg texts: String): SmsConversationScreen {
        ZangiConversationManager.openChat(to, null, home)
        SignedInApp.settle()
        // send() settles after each text, so the texts go out one at a time in the order given.
        return chat(home).also { screen -> texts.forEach { send(screen, it) } }
    }

    protected fun send(screen: SmsConversationScreen, text: String) {
        // The !! fail the test if the chat has no bottom sheet or input field yet.
        screen.bottomSheet!!.messageInput!!.setText(text)
        screen.bottomSheet!!.findViewById<View>(R.id.send_button).performClick()
        SignedInApp.settle()
    }

    /** The chat list, on the chats tab. */
    protected fun chatList(home: FragmentActivity): RecyclerView {
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.select()
        SignedInApp.settle()
        // single() fails if the home holds zero or several ScreenTabSMS fragments. requireView()
        // throws if the fragment has no view.
        return home.supportFragmentManager.fragments.filterIsInstance<ScreenTabSMS>().single().requireView().findViewById(R.id.tab_sms_recycler_view)
    }

    protected fun rows(list: RecyclerView): List<View> {
        // measure(0, 0) passes UNSPECIFIED specs, and layout then fixes the bounds to 1080x1920.
        // RecyclerView creates child views only for rows that fit, so callers see at most that one
        // area of the list.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Children come back in layout order. Tests read this as the on-screen order from top to
        // bottom.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * single() fails if no laid-out row, or more than one, has this jid. A chat below the laid-out
     * area is not found.
     */
    protected fun chatRow(list: RecyclerView, jid: String) = rows(list).filterIsInstance<ConversationListItem>().single { it.conversation!!.conversationJid == jid }

    /**
     * Returns v and then every descendant, depth-first, with each parent before its children.
     * filterIsInstance on the result therefore searches the whole subtree.
     */
    protected fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the chat's only message and picks the item of its menu. */
    protected fun pickFromMenu(screen: SmsConversationScreen, item: Int) {
        // single() requires exactly one bubble among the laid-out rows, so this helper suits only
        // a chat holding one message.
        rows(screen.getConversationScreen2()!!.recyclerView).filterIsInstance<ConversationItemView>().single().performClick()
        // Runs the main-looper tasks that fall due within 300 ms before the latest dialog is
        // looked up.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The item is found by comparing each adapter entry with the resource string, so its
        // position in the menu does not matter. first() fails if the item is missing.
        menu.performItemClick(null, (0 until menu.count).first { menu.adapter.getItem(it) == screen.getString(item) }, 0)
        SignedInApp.settle()
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatMessagingTest : ChatMessaging() {
    @Test
    fun textsSentFromTheChatReachTheOtherAccountOnceAndAreSeen() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_sender")
        others("37455000111" to null)
        val screen = sendFromChat(home, "37455000111", "Hello Bob", "Are you there?")

        // Both texts must arrive once each, in the order sent. A duplicate send would show up as a
        // third entry.
        val sent = EngineStandIn.inbox("37455000111").filter { it["kind"] == "message" }
        assertEquals(listOf("Hello Bob", "Are you there?"), sent.map { it["msg"] })
        // A lambda, so that each call reads the adapter afresh. The bubble is matched by the msgId
        // the other account received.
        val shown = { screen.adapter!!.getMessages().single { it.msgId == sent[0]["msgId"] } }
        // Until the other account reports seen, the first text's status is delivery.
        assertEquals(MessageStatus.delivery, shown().status)
        EngineStandIn.markSeen("37455000111", sent[0]["msgId"] as String)
        SignedInApp.settle()
        assertEquals(MessageStatus.seen, shown().status)
    }
}

@RunWith(RobolectricTestRunner::class)
class IncomingTextTest : ChatMessaging() {
    @Test
    fun anIncomingTextShowsUnreadInTheChatListAndOpeningItSendsSeen() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_reader")
        others("37455000222" to "Hi Ann")
        SignedInApp.settle()

        val row = chatRow(chatList(home), "37455000222")
        // The badge reads 1 for the single unread text sent through others().
        assertEquals("1", row.findViewById<TextView>(R.id.conversation_history_item_badge).text.toString())
        row.performClick()
        SignedInApp.settle()
        val msgId = chat(home).adapter!!.getMessages().single { it.msg == "Hi Ann" }.msgId
        // Opening the chat must send exactly one seen entry for that message. Zero entries, or
        // two, fail.
        assertEquals(1, EngineStandIn.inbox("37455000222").count { it["msgId"] == msgId && it["kind"] == "seen" })
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatSearchTest : ChatMessaging() {
    @Test
    fun searchFindsAMessageAndOpensItsChat() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_search")
        others("37455000333" to "see you at the lake", "37455000444" to "hello")
        val list = chatList(home)
        // Invalidating and then settling lets the shadow's options menu hold the search item
        // before it is read.
        home.invalidateOptionsMenu(); SignedInApp.settle()
        (shadowOf(home).optionsMenu.findItem(R.id.searchSms).actionView as SearchView).setQuery("lake", false)
        SignedInApp.settle()

        // single() requires the search for "lake" to leave exactly one row of view type 6. Only
        // one of the two texts contains the word.
        rows(list).single { list.adapter!!.getItemViewType(list.getChildAdapterPosition(it)) == 6 }.performClick()
        SignedInApp.settle()
        // Clicking that row must open the chat it came from, showing just that text.
        assertEquals("37455000333", chat(home).conversation2!!.conversationJid)
        assertEquals(listOf("see you at the lake"), chat(home).adapter!!.getMessages().map { it.msg })
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatDeleteTest : ChatMessaging() {
    @Test
    fun aChatDeletedFromTheSelectionBarLeavesTheList() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_delete")
        others("37455000555" to "hi", "37455000666" to "hey")
        val list = chatList(home)
        // A long click selects the row, and the delete button is then found by its tag anywhere in
        // the window.
        chatRow(list, "37455000555").performLongClick()
        SignedInApp.settle()
        home.window.decorView.findViewWithTag<View>(BarButton.DELETE_MESSAGE_BUTTON.value).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        SignedInApp.settle()

        // The remaining chat must be the only row left, and the deleted one must be gone from
        // storage as well.
        assertEquals(listOf("37455000666"), rows(list).filterIsInstance<ConversationListItem>().map { it.conversation!!.conversationJid })
        assertNull(ZangiEngine.getInstance().storageService.getConversation("37455000555"))
    }
}

@RunWith(RobolectricTestRunner::class)
class DeleteForEveryoneTest : ChatMessaging() {
    @Test
    fun aTextDeletedForMeLeavesThisSideOnlyAndOneDeletedForEveryoneTellsTheOtherAccount() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_deleter")
        others("37455000777" to null)
        val screen = sendFromChat(home, "37455000777", "Just mine")
        val texts = { EngineStandIn.inbox("37455000777").filter { it["kind"] == "message" } }
        val mine = texts().single()["msgId"] as String
        // Picking delete opens a further dialog of delete options, which is read as the latest
        // dialog.
        pickFromMenu(screen, R.string.delete)
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
            .first { it.text == home.getString(R.string.delete_for_me) }.performClick()
        SignedInApp.settle()
        // Delete for me empties this chat and storage, while the other account's inbox still holds
        // the text.
        assertEquals(emptyList<ZangiMessage>(), screen.adapter!!.getMessages())
        assertNull(ZangiEngine.getInstance().storageService.getMessage(mine))
        assertEquals(listOf("Just mine"), texts().map { it["msg"] })

        send(screen, "Oops")
        // last() picks the "Oops" just sent, because inbox order follows arrival.
        val msgId = texts().last()["msgId"]

        pickFromMenu(screen, R.string.delete)
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
            .first { it.text == home.getString(R.string.delete_message_everywhere) }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        SignedInApp.settle()

        // The other account receives one DELETE_MSG whose rel holds the deleted message's id.
        assertEquals(msgId, EngineStandIn.inbox("37455000777").single { it["msgType"] == "DELETE_MSG" }["rel"])
        // Unlike delete for me, deleting for everyone leaves a delete entry where the message was.
        assertEquals(MessageType.delete, screen.adapter!!.getMessages().single().messageType)
    }
}

@RunWith(RobolectricTestRunner::class)
class EditMessageTest : ChatMessaging() {
    @Test
    fun anEditedTextReachesTheOtherAccount() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_editor")
        others("37455000888" to null)
        val screen = sendFromChat(home, "37455000888", "Helo Bob")
        val msgId = EngineStandIn.inbox("37455000888").single { it["kind"] == "message" }["msgId"]

        // After edit is picked, the next send() goes out as an edit of the message rather than as
        // a new one, as the assertions below check.
        pickFromMenu(screen, R.string.edit)
        send(screen, "Hello Bob")

        // single() also proves the edit was sent only once.
        val edit = EngineStandIn.inbox("37455000888").single { it["msgType"] == "EDITE_MSG" }
        assertEquals(listOf(msgId, "Hello Bob"), listOf(edit["rel"], edit["msg"]))
        // Only the edited text is flagged as edited in the chat.
        assertEquals(listOf("Hello Bob"), screen.adapter!!.getMessages().filter { it.isEdited }.map { it.msg })
    }
}
