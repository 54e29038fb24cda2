/*
 * Sends two texts and copies the second through its bubble's menu. It then selects both bubbles
 * and copies them through the chat title's menu, reading the system clipboard after each copy.
 */
package com.zalrebex.zangi.screens.sms.chat

import android.content.ClipboardManager
import android.content.Context
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.sms.ChatMessaging
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CopyTextTest : ChatMessaging() {
    @Test
    fun aMessagesTextAndSeveralSelectedAreCopied() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_copier")
        others("37455001701" to null)
        val screen = sendFromChat(home, "37455001701", "first line", "second line")
        val clipboard = home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads the first clip item as text. The !! fails if nothing was copied.
        val clip = { clipboard.primaryClip!!.getItemAt(0).text.toString() }

        // A lambda, so the bubbles are laid out and read again on each use. Indexes 0 and 1 follow
        // the order the texts were sent.
        val bubbles = { rows(screen.getConversationScreen2()!!.recyclerView).filterIsInstance<ConversationItemView>() }
        bubbles()[1].performClick()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        menu.performItemClick(null, (0 until menu.count).first { menu.adapter.getItem(it) == home.getString(R.string.copy_title_message) }, 0)
        assertEquals("second line", clip())

        // The long click on the first bubble starts a selection, and the plain click on the second
        // adds it.
        bubbles()[0].performLongClick()
        bubbles()[1].performClick()
        SignedInApp.settle()
        val title = views(screen.requireView()).filterIsInstance<ConversationTitleView>().single()
        // The title menu's item with id 1 is run directly, and the clipboard assertion is what
        // checks its effect.
        title.menu.performIdentifierAction(1, 0)
        // The selected texts are joined by a newline, in the order sent.
        assertEquals("first line\nsecond line", clip())
    }
}
