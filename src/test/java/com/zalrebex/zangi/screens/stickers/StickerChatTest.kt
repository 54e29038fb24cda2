package com.zalrebex.zangi.screens.stickers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.bottomPanel.BottomPanelPagerAdapter
import com.zalrebex.zangi.bottomPanel.StickerViewPagerItem
import com.zalrebex.zangi.core.services.impl.StickerManager
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.openFromMoreTab
import com.zalrebex.zangi.screens.settings.more.StickerStoreTest.Companion.openStickerPanel
import com.zalrebex.zangi.screens.settings.more.StickerStoreTest.Companion.pack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Stickers in a chat: one picked in the chat's sticker panel reaches the contact. */
@RunWith(RobolectricTestRunner::class)
class StickerChatTest {
    private val bob = "37455000444"

    @Test
    fun aStickerPickedInThePanelReachesTheContact() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_sticker")
        BackendServer.addStickerPackage(2001, "Cats", "WORLD WIDE", true)
        BackendServer.putFile("zangistickersnew", "android/2001${FileUtils.getLocaleTag(home)}/stickers.zip", pack("2001_1", png()))
        val store = openFromMoreTab(home, R.string.stickers_store_text)
        val list = find(store.window.decorView) { it is ListView } as ListView
        list.performItemClick(null, 0, list.adapter.getItemId(0))
        val preview = SignedInApp.launch<Activity>(shadowOf(store).nextStartedActivity)
        SignedInApp.settle()
        (find(preview.window.decorView) { it is Button } as Button).performClick()
        SignedInApp.settleUntil { StickerManager.getInstance().getStickerById(2001)?.isDownloaded == true }

        val panel = openStickerPanel(home, bob)
        val page = (panel.adapter as BottomPanelPagerAdapter).instantiateItem(panel, 1) as StickerViewPagerItem
        (find(page) { it is ImageView } as ImageView).performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox(bob).isNotEmpty() }
        val message = EngineStandIn.inbox(bob).single { it["kind"] == "message" }
        assertEquals("STICKER" to "2001_1", message["msgType"] to message["msgInfo"])
    }
}

/** A 40 x 30 sticker image. */
internal fun png(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()
