package com.zalrebex.zangi.screens.stickers

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A sticker from a pack the app does not have: its image comes from the back end and shows in the chat. */
@RunWith(RobolectricTestRunner::class)
class IncomingStickerTest {
    private val bob = "37455000444"

    @Test
    fun aStickerFromTheContactIsDownloadedAndShownInTheChat() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_gets_sticker")
        BackendServer.putFile("zangistickersnew", "android/2001${FileUtils.getLocaleTag(home)}/2001_1.png", png())
        BackendServer.register(bob, "Bob", "Stone")
        EngineStandIn.signIn(bob)
        ZangiConversationManager.openChat(bob, null, home)
        SignedInApp.settle()
        val chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last()
        EngineStandIn.sendSticker(bob, "2001_1")
        val shown = { (find(chat.requireView()) { it.id == R.id.sticker_image_view } as ImageView?)?.drawable as? BitmapDrawable }
        SignedInApp.settleUntil { shown()?.bitmap?.width == 40 }
        assertEquals(40, shown()?.bitmap?.width)
    }
}
