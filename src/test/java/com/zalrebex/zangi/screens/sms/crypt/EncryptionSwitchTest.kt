/*
 * Receives three encrypted texts from the same contact and checks what storage keeps for each one
 * while the More tab's debug rows switch decryption off and on. receive sends one encrypted text
 * to the app's account and waits until storage has a message with the returned id. It then returns
 * that message's stored text.
 */
package com.zalrebex.zangi.screens.sms.crypt

import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.prefs.MoreTabRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Encryption the other way: Bob's encrypted texts are stored in clear; the More tab's debug row
 * "Encryption turnOff" leaves the next one as it came, and "Encryption turnOn" decrypts again.
 */
@RunWith(RobolectricTestRunner::class)
class EncryptionSwitchTest {
    private val bob = "37491000001"

    private fun receive(text: String): String? {
        val id = EngineStandIn.sendEncryptedText(bob, EngineStandIn.appAccount(), text)
        SignedInApp.settleUntil { ZangiEngine.getInstance().storageService.getMessages(bob).any { it.msgId == id } }
        // single on the id fails the test if the message is missing or stored more than once.
        return ZangiEngine.getInstance().storageService.getMessages(bob).single { it.msgId == id }.msg
    }

    @Test
    fun theDebugSwitchTurnsDecryptionOffAndOn() {
        val home = SignedInApp.signUpWithBob()
        EngineStandIn.publishKeys(bob)
        SignedInApp.settleUntil { BackendServer.keys(EngineStandIn.appAccount())["identityKeyPublic"] != null }
        assertEquals("meet at noon", receive("meet at noon"))

        MoreTabRows.tap(home, "Encryption turnOff")
        // With decryption off, the stored text must differ from the sent one. The test does not
        // check what is stored instead.
        assertNotEquals("bring the map", receive("bring the map"))

        MoreTabRows.tap(home, "Encryption turnOn")
        assertEquals("see you", receive("see you"))
    }
}
