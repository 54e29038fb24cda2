/*
 * Works the chat list's selection bar and options menu on two chats. The chat that was lower is
 * pinned so that it moves to the top, the other is muted with the mute dialog's first choice, and
 * then all chats are deleted from the menu. The order lambda re-reads the list after each step,
 * and pin and mute are also checked in storage and in the mute service.
 */
package com.zalrebex.zangi.screens.sms.chat

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.mute.MuteItem.MuteType
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.ConversationListItem
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.screens.sms.BarButton
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatListPinMuteTest : ChatMessaging() {
    @Test
    fun aChatIsPinnedToTheTopAnotherMutedThenAllAreDeleted() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_pinner")
        others("37455000201" to "older", "37455000202" to "newer")
        val list = chatList(home)
        val order = { rows(list).filterIsInstance<ConversationListItem>().map { it.conversation!!.conversationJid } }
        // The first order is read from the screen rather than assumed. top and bottom name
        // whichever chats the list shows first and second.
        val (top, bottom) = order()
        val bar = { tag: BarButton -> home.window.decorView.findViewWithTag<View>(tag.value) }

        // Pinning the lower chat gives a visible result: it must move above the other.
        chatRow(list, bottom).performLongClick()
        SignedInApp.settle()
        bar(BarButton.UNPIN_MESSAGE_BUTTON).performClick() // shows the pin icon while nothing selected is pinned
        SignedInApp.settle()
        assertEquals(listOf(bottom, top), order())
        assertTrue(ZangiEngine.getInstance().storageService.getConversation(bottom).isPinned)

        chatRow(list, top).performLongClick()
        SignedInApp.settle()
        bar(BarButton.UNMUTE_MESSAGE_BUTTON).performClick() // shows the mute icon while nothing selected is muted
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        SignedInApp.settle()
        // The mute dialog's item 0 was picked, and this ties it to MUTED_15_MIN.
        assertEquals(MuteType.MUTED_15_MIN, NotificationHelper.getInstance().muteService.getMuteTypeByJid(top))

        // The delete is started from the activity's options menu, not the selection bar, and it
        // asks for confirmation.
        shadowOf(home).clickMenuItem(R.id.delete_history_list)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        assertEquals(emptyList<String>(), order())
        // Storage is checked for one of the two numbers. The list check above covers both.
        assertNull(ZangiEngine.getInstance().storageService.getConversation("37455000201"))
    }
}
