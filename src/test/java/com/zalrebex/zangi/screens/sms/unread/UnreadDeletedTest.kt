package com.zalrebex.zangi.screens.sms.unread

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.extended.BadgeView
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.BarButton
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UnreadDeletedTest : ChatMessaging() {
    @Test
    fun anUnreadTextDeletedForEveryoneLowersTheBadge() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_badge_del")
        others("37455001002" to "Hi Ann")
        val oops = EngineStandIn.sendText("37455001002", EngineStandIn.appAccount(), "Oops")
        SignedInApp.settleUntil { ZangiEngine.getInstance().storageService.getConversation("37455001002")?.unreadMsgCount == 2 }
        val list = chatList(home)
        assertEquals("2", badge(chatRow(list, "37455001002")))
        EngineStandIn.deleteForEveryone("37455001002", EngineStandIn.appAccount(), oops)
        SignedInApp.settleUntil { badge(chatRow(list, "37455001002")) == "1" }
        assertEquals("1", badge(chatRow(list, "37455001002")))
        assertEquals(listOf("1"), views(home.window.decorView).filterIsInstance<BadgeView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
    }
}

@RunWith(RobolectricTestRunner::class)
class UnreadChatDeletedTest : ChatMessaging() {
    @Test
    fun anUnreadChatDeletedFromTheListLeavesTheTabBadge() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_badge_gone")
        others("37455001003" to "Hi Ann", "37455001004" to "Hey")
        val list = chatList(home)
        val tabBadges = { views(home.window.decorView).filterIsInstance<BadgeView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() } }
        SignedInApp.settleUntil { tabBadges() == listOf("2") }
        chatRow(list, "37455001003").performLongClick()
        SignedInApp.settle()
        home.window.decorView.findViewWithTag<View>(BarButton.DELETE_MESSAGE_BUTTON.value).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle()
        assertEquals(listOf("1"), tabBadges())
    }
}
