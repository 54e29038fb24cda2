package com.zalrebex.zangi.screens.sms.unread

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.extended.BadgeView
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The unread badge of a chat-list row, or null when none shows. */
internal fun badge(row: View) = row.findViewById<TextView>(R.id.conversation_history_item_badge)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

@RunWith(RobolectricTestRunner::class)
class UnreadBadgeTest : ChatMessaging() {
    @Test
    fun textsFromTheOtherAccountRaiseTheBadgeAndOpeningTheChatClearsIt() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_badge")
        others("37455001001" to "Hi Ann")
        EngineStandIn.sendText("37455001001", EngineStandIn.appAccount(), "Are you there?")
        SignedInApp.settleUntil { ZangiEngine.getInstance().storageService.getConversation("37455001001")?.unreadMsgCount == 2 }
        val list = chatList(home)
        assertEquals("2", badge(chatRow(list, "37455001001")))
        assertEquals(listOf("2"), tabBadges(home))

        chatRow(list, "37455001001").performClick()
        SignedInApp.settle()
        home.onBackPressed()
        SignedInApp.settle()
        assertEquals(null, badge(chatRow(chatList(home), "37455001001")))
        assertEquals(emptyList<String>(), tabBadges(home))
    }

    /** What the chats tab's badge shows, as the home screen's visible badges. */
    private fun tabBadges(home: FragmentActivity) =
        views(home.window.decorView).filterIsInstance<BadgeView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
}
