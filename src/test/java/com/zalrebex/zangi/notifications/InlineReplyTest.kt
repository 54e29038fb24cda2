/*
 * Has Bob text Ann, takes the message notification's reply action, and hands its broadcast intent
 * straight to ReplyMessageBroadcastReceiver, with the typed answer attached as remote input. The
 * test then waits until the reply reaches Bob's engine inbox and the conversation's unread count
 * drops to zero.
 */
package com.zalrebex.zangi.notifications

import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import com.zalrebex.zangi.ReplyMessageBroadcastReceiver
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.notifications.MessageNotificationTest.Companion.chatNotification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The reply typed in a message notification reaches Bob, and the chat is read. */
@RunWith(RobolectricTestRunner::class)
class InlineReplyTest {
    @Test
    fun anInlineReplyIsSentAndTheChatIsRead() {
        SignedInApp.signUpWithBob()
        EngineStandIn.sendText("37491000001", EngineStandIn.appAccount(), "lunch?")
        SignedInApp.settleUntil { chatNotification("37491000001") != null }
        // The reply action is the only one with remote inputs; single fails if there are none or
        // several.
        val reply = chatNotification("37491000001")!!.actions.single { it.remoteInputs != null }
        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        // The answer is stored under the first remote input's result key, as the system does when
        // the user types a reply.
        RemoteInput.addResultsToIntent(reply.remoteInputs, intent, Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "yes, at one") })
        ReplyMessageBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent)

        val chat = ZangiEngine.getInstance().storageService
        SignedInApp.settleUntil { EngineStandIn.inbox("37491000001").any { it["msg"] == "yes, at one" } && chat.getConversation("37491000001")!!.unreadMsgCount == 0 }
        assertEquals(listOf("yes, at one"), EngineStandIn.inbox("37491000001").filter { it["kind"] == "message" }.map { it["msg"] })
        assertEquals(0, chat.getConversation("37491000001")!!.unreadMsgCount)
    }
}
