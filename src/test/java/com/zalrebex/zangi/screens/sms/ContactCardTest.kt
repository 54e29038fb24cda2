/*
 * Installs one device contact, shares it from a chat's attach menu through the contact picker, and
 * checks that the other account receives a contact card. The other account then sends a contact
 * back, and the test checks that both cards show in order: the sent one as outgoing and the
 * received one as incoming, carrying its number.
 */
package com.zalrebex.zangi.screens.sms

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.tapAttachButton
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.host.contacts.DeviceContactsProvider
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ZangiConversationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactCardTest : ChatMessaging() {
    @Test
    fun aContactSharedInTheChatReachesTheOtherAccountAndTheirCardShows() {
        EngineStandIn.reset()
        DeviceContactsProvider.install()
        DeviceContactsProvider.add("Cat Moss", "+37491000002")
        val home = SignedInApp.signUp("ann_cards")
        others("37455000929" to null)
        ZangiConversationManager.openChat("37455000929", null, home)
        SignedInApp.settle()
        val screen = chat(home)

        // The picker is started through the application, so its intent is read from the
        // application's shadow rather than the home's.
        tapAttachButton(screen.bottomSheet!!, 4)
        val picker = SignedInApp.launch<FragmentActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view_send_contact)
        // Waits until the picker lists a row. single() then requires Cat Moss to be the only
        // contact shown.
        SignedInApp.settleUntil { rows(list).isNotEmpty() }
        rows(list).single().performClick()
        SignedInApp.settle()
        picker.findViewById<View>(R.id.send_contact_floating_btn).performClick()
        SignedInApp.settle()

        val card = EngineStandIn.inbox("37455000929").single { it["msgType"] == "CONTACT_WITH_INFO" }
        assertEquals("Cat Moss", card["msg"])
        // The check looks for the number without its plus sign, so it passes whether or not
        // msgInfo keeps the plus.
        assertTrue((card["msgInfo"] as String).contains("37491000002"))

        EngineStandIn.sendContact("37455000929", EngineStandIn.appAccount(), "Dan Reed", "37491000003")
        // The chat must hold the card sent earlier plus the one just received.
        SignedInApp.settleUntil { screen.adapter!!.getMessages().size == 2 }
        val shown = screen.adapter!!.getMessages()
        assertEquals(listOf("Cat Moss" to false, "Dan Reed" to true), shown.map { it.msg to it.isIncoming })
        assertEquals(listOf(MessageType.contact, MessageType.contact), shown.map { it.messageType })
        // The received card carries the single number it was sent with.
        assertEquals("37491000003", shown[1].contactMessageInfo!!.single().number)
    }
}
