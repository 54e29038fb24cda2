/*
 * Has another account send two texts, then edit the first and delete the second for everyone while
 * the app's chat is open. It checks that the open chat updates those entries in place: the same
 * ids in the same order, the first edited, and the second turned into a delete entry with empty
 * text and no edited flag.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ZangiConversationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangedByOtherSideTest : ChatMessaging() {
    @Test
    fun aTextTheOtherAccountEditsOrDeletesChangesInTheOpenChat() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_watcher")
        others("37455000919" to "Helo Ann")
        EngineStandIn.sendText("37455000919", EngineStandIn.appAccount(), "Oops")
        ZangiConversationManager.openChat("37455000919", null, home)
        SignedInApp.settle()
        val screen = chat(home)
        // The two messages are the "Helo Ann" sent through others() and the "Oops" sent after it.
        // The destructuring below relies on that order.
        SignedInApp.settleUntil { screen.adapter!!.getMessages().size == 2 }
        val (first, second) = screen.adapter!!.getMessages().map { it.msgId!! }

        EngineStandIn.edit("37455000919", EngineStandIn.appAccount(), first, "Hello Ann")
        EngineStandIn.deleteForEveryone("37455000919", EngineStandIn.appAccount(), second)
        // Both conditions are awaited together, because waiting on only one could let the
        // assertions run before the other change is shown.
        SignedInApp.settleUntil { screen.adapter!!.getMessages().any { it.messageType == MessageType.delete } && screen.adapter!!.getMessages().any { it.isEdited } }

        val shown = screen.adapter!!.getMessages()
        assertEquals(listOf(first, second), shown.map { it.msgId })
        assertEquals(listOf("Hello Ann" to true, "" to false), shown.map { it.msg to it.isEdited })
        assertEquals(listOf(MessageType.text, MessageType.delete), shown.map { it.messageType })
    }
}
