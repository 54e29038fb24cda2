package com.zalrebex.zangi.screens.stickers.emoji

import android.view.View
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.tapSmileTab
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An emoji picked in the chat's emoji panel goes into the text, and the text reaches Bob. */
@RunWith(RobolectricTestRunner::class)
class EmojiTest {
    @Test
    fun anEmojiPickedInThePanelReachesTheOtherAccount() {
        val home = SignedInApp.signUpWithBob()
        ZangiConversationManager.openChat("37491000001", null, home)
        SignedInApp.settle()
        val sheet = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last().bottomSheet!!
        tapSmileTab(sheet, null)
        val grid = sheet.chatSmilesView!!.getEmojiView()
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 1000)
        val emoji = grid.getChildAt(0) as TextView
        sheet.messageInput!!.setText("hi ")
        sheet.messageInput!!.setSelection(3)
        emoji.performClick()
        sheet.findViewById<View>(R.id.send_button).performClick()

        SignedInApp.settleUntil { EngineStandIn.inbox("37491000001").any { it["kind"] == "message" } }
        assertEquals("hi " + emoji.text, EngineStandIn.inbox("37491000001").single { it["kind"] == "message" }["msg"])
    }
}
