/*
 * Opens Bob's chat from the chat list after he writes once, then clicks the layout inside the
 * chat's title. It checks that the activity started is ContactInfoActivity and that, once
 * launched, it shows the name Bob Stone exactly once.
 */
package com.zalrebex.zangi.screens.sms.chat

import android.widget.TextView
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ContactInfoActivity
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tap on the title of Bob's chat ("tap for info") opens his contact info, the screen the contacts tab opens. */
@RunWith(RobolectricTestRunner::class)
class ContactInfoFromTitleTest : ChatMessaging() {
    @Test
    fun theTitleOfAOneToOneChatOpensTheContactsInfo() {
        val home = SignedInApp.signUpWithBob()
        // Bob's text gives the chat list a row for chatRow to find.
        EngineStandIn.sendText("37491000001", EngineStandIn.appAccount(), "hi")
        SignedInApp.settle()
        chatRow(chatList(home), "37491000001").performClick()
        SignedInApp.settle()

        // single() requires exactly one title view in the chat. The click goes to its titleLayout,
        // not to the title view itself.
        views(chat(home).requireView()).filterIsInstance<ConversationTitleView>().single().titleLayout!!.performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(ContactInfoActivity::class.java.name, started.component!!.className)
        val info = SignedInApp.launch<ContactInfoActivity>(started)
        SignedInApp.settle()
        // Comparing against a one-item list fails if the name is missing or shown more than once.
        assertEquals(listOf("Bob Stone"), views(info.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.filter { it == "Bob Stone" })
    }
}
