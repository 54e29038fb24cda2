/*
 * Follows the status line in the chat title as the other account goes online, types, stops typing
 * and signs out. The status lambda settles the app and idles the main looper for two seconds
 * before it reads the text of the single ConversationTitleView. Every check therefore sees updates
 * that were still pending.
 */
package com.zalrebex.zangi.screens.sms.chat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.ChatMessaging
import com.zalrebex.zangi.utils.TimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OnlineStatusTest : ChatMessaging() {
    @Test
    fun theTitleShowsOnlineTypingAndLastSeenFromTheOtherAccount() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_watching")
        val bob = "37455003301"
        // The second contact is another chat to open between the two visits to bob's chat.
        others(bob to "hi", "37455003302" to null)
        val status = {
            SignedInApp.settle(); ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            views(chat(home).requireView()).filterIsInstance<ConversationTitleView>().single().statusTextView.text.toString()
        }
        chatRow(chatList(home), bob).performClick()
        assertEquals(home.getString(R.string.online), status())

        EngineStandIn.typing(bob, EngineStandIn.appAccount(), true)
        assertEquals(home.getString(R.string.subtitle_typing), status())
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS) // typing stops showing once it is not renewed
        assertEquals(home.getString(R.string.online), status())

        // This moment is recorded just before sign-out, so the last-seen time shown should match
        // it to the minute.
        val seen = System.currentTimeMillis()
        EngineStandIn.signOut(bob)
        ZangiConversationManager.openChat("37455003302", null, home) // another chat, then Bob's again
        SignedInApp.settle()
        ZangiConversationManager.openChat(bob, null, home)
        val lastSeen = status() // the day and time Bob was last seen, the minute maybe turned since
        // Both this time and the time ten seconds later are accepted, because the minute may turn
        // between sign-out and the read. For example, seen at 12:04:55 may be shown as 12:05.
        assertTrue(lastSeen, listOf(0L, 10_000L).any { lastSeen.endsWith(TimeFormatter.formatTime(seen + it, home)) })
    }
}
