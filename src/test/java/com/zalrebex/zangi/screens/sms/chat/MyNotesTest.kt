package com.zalrebex.zangi.screens.sms.chat

import androidx.viewpager.widget.ViewPager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabItem
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MyNotesTest : ChatMessaging() {
    @Test
    fun myNotesFromTheMoreTabOpensTheChatWithMyselfAndKeepsANote() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_notes")
        home.findViewById<ViewPager>(R.id.pager).currentItem = 3
        SignedInApp.settle()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val more = home.supportFragmentManager.fragments.filterIsInstance<ScreenTabMore>().first()
        val list = views(more.requireView()).filterIsInstance<androidx.recyclerview.widget.RecyclerView>().first()
        rows(list).filterIsInstance<ScreenTabItem>().single { it.itemText?.text.toString() == home.getString(R.string.my_notes) }.performClick()
        SignedInApp.settle()

        val me = EngineStandIn.appAccount()
        val screen = chat(home)
        assertEquals(me, screen.conversation2!!.conversationJid)
        send(screen, "buy milk")
        SignedInApp.settleUntil { ZangiEngine.getInstance().storageService.getConversation(me) != null }
        assertEquals(listOf("buy milk"), screen.adapter!!.getMessages().map { it.msg })
    }
}
