/*
 * Opens My notes from the More tab and checks that it opens a chat whose conversation jid is the
 * app's own account. It then sends a note there, waits for storage to hold a conversation for that
 * account, and checks that the note is the only message the chat's adapter lists.
 */
package com.zalrebex.zangi.screens.sms.chat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.prefs.MoreTabRows
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyNotesTest : ChatMessaging() {
    @Test
    fun myNotesFromTheMoreTabOpensTheChatWithMyselfAndKeepsANote() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_notes")
        MoreTabRows.tap(home, R.string.my_notes)

        val me = EngineStandIn.appAccount()
        val screen = chat(home)
        assertEquals(me, screen.conversation2!!.conversationJid)
        send(screen, "buy milk")
        // The adapter is read only once storage has the conversation for the app's own account.
        SignedInApp.settleUntil { ZangiEngine.getInstance().storageService.getConversation(me) != null }
        assertEquals(listOf("buy milk"), screen.adapter!!.getMessages().map { it.msg })
    }
}
