package com.zalrebex.zangi.screens.contacts

import android.view.View
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Contacts tab, a contact's info screen, its message button: the chat opens and a text sent there reaches the contact. */
@RunWith(RobolectricTestRunner::class)
class ContactChatTest {
    @Test
    fun aChatOpenedFromAContactsInfoScreenReachesTheContact() {
        val home = SignedInApp.signUpWithBob()
        val info = ContactSteps.openInfo(home, "Bob Stone")
        // The message button is found by its localized label anywhere in the info activity's decor
        // view, not by an id.
        find(info.window.decorView) { it is TextView && it.text == info.getString(R.string.message_from_message) }!!.performClick()
        SignedInApp.settle()

        // last() takes the most recently added conversation fragment, in case the home activity
        // already holds another one.
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last()
        chat.bottomSheet!!.messageInput!!.setText("hi bob")
        chat.bottomSheet!!.findViewById<View>(R.id.send_button).performClick()
        // Only entries whose kind is "message" count; single() then requires exactly one of them.
        SignedInApp.settleUntil { EngineStandIn.inbox("37491000001").any { it["kind"] == "message" } }
        assertEquals("hi bob", EngineStandIn.inbox("37491000001").single { it["kind"] == "message" }["msg"])
    }
}
