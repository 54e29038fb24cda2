/*
 * Sends a text from the app to a contact whose keys are published, then checks the inbox copy
 * against the typed text. Before sending, the test polls until the app's own identity key is on
 * the back end. It then opens the chat, types the text and sends it, and waits until a message
 * reaches the contact's inbox.
 */
package com.zalrebex.zangi.screens.sms.crypt

import android.view.View
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The keys that sign-up makes are on the back end; a text to Bob, whose phone has uploaded its
 * keys, leaves the app encrypted and Bob's phone reads it in clear.
 */
@RunWith(RobolectricTestRunner::class)
class EncryptedTextTest {
    @Test
    fun aTextToAContactWithKeysTravelsEncryptedAndIsReadInClear() {
        val home = SignedInApp.signUpWithBob()
        EngineStandIn.publishKeys("37491000001")
        // The key is polled for, because it reaches the back end only after sign-up returns.
        SignedInApp.settleUntil { BackendServer.keys(EngineStandIn.appAccount())["identityKeyPublic"] != null }
        assertNotNull(BackendServer.keys(EngineStandIn.appAccount())["identityKeyPublic"])

        ZangiConversationManager.openChat("37491000001", null, home)
        SignedInApp.settle()
        // last() takes the most recently added conversation screen, which is the one openChat has
        // just shown.
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last()
        chat.bottomSheet!!.messageInput!!.setText("the door code is 4711")
        chat.bottomSheet!!.findViewById<View>(R.id.send_button).performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox("37491000001").any { it["kind"] == "message" } }

        val carried = EngineStandIn.inbox("37491000001").single { it["kind"] == "message" }
        // The carried msg differs from the typed text, so it left the app encrypted. read decrypts
        // it on the contact's side and gives back the original.
        assertNotEquals("the door code is 4711", carried["msg"])
        assertEquals("the door code is 4711", EngineStandIn.read("37491000001", carried))
    }
}
