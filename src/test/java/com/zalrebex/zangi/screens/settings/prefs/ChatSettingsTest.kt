package com.zalrebex.zangi.screens.settings.prefs

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.text.Layout
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemImageView
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.items.conversationAdapterItems.TextItem
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.sms.SmsConversationScreen
import com.zalrebex.zangi.screens.stickers.gif.GifSearchTest.Companion.ONE_PIXEL_GIF
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * More tab, chat settings: left-handed layout, saving received media to the gallery, chat sounds and GIF autoplay, each turned over, are kept when
 * the screen opens again; then a photo from Bob goes to the gallery folder untapped, and his GIF shows still.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSettingsTest : MediaChat() {

    private fun open(home: FragmentActivity) = MoreTabRows.open(home, R.string.chat_settings)

    private fun switch(screen: FragmentActivity, id: Int) = MoreTabRows.switchOn(screen, id)

    @Test
    fun chatSettingsAreKept() {
        openChatWithBob()
        val first = open(home)
        assertFalse(switch(first, R.id.check_switch_save_to_gallery))
        assertTrue(switch(first, R.id.check_box_for_gifs))
        for (row in listOf(R.id.switch_left_right, R.id.autosave_to_gallery_layout, R.id.chat_in_app_sounds_chat_settings, R.id.gifs_autoPlay)) {
            first.findViewById<View>(row).performClick()
        }
        SignedInApp.settle()
        first.finish()

        val again = open(home)
        assertTrue(switch(again, R.id.check_switch_left_right))
        assertTrue(switch(again, R.id.check_switch_save_to_gallery))
        assertTrue(switch(again, R.id.check_box_chat_in_app_sounds_chat_settings))
        assertFalse(switch(again, R.id.check_box_for_gifs))
        again.finish()

        val photo = jpeg()
        val photoId = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", photo)
        val saved = File(StoragePaths.instance.incomingDirCopy + photoId + ".jpg")
        SignedInApp.settleUntil { saved.exists() }
        assertArrayEquals(photo, saved.readBytes())

        ZangiEngine.getInstance().configurationService.putString("GIPHY_BASE_URL", "http://127.0.0.1:" + BackendServer.port() + "/gifs", true)
        BackendServer.addGif("dog7", "waving dog", ONE_PIXEL_GIF, 1, 1)
        // the chat opened anew reads the settings
        home.onBackPressed()
        SignedInApp.settle()
        lay(home.findViewById(R.id.tab_sms_recycler_view)).getChildAt(0).performClick()
        SignedInApp.settle()
        chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last()
        val gifId = EngineStandIn.sendGif(bob, "dog7")
        SignedInApp.settleUntil { chat.getAdapter()!!.messages.singleOrNull { it.msgId == gifId }?.transferStatus == MessageTransferStatus.transferDone }
        val gif = find(layOut()) { it is ConversationItemImageView && it.imageTag == gifId } as ConversationItemImageView
        SignedInApp.settleUntil { gif.drawable != null }
        assertNotNull(gif.drawable)
        assertFalse(gif.drawable is GifDrawable)
    }
}

/**
 * More tab, chat settings, the left/right row: a chat opened after it takes the mic dragged to the
 * right as cancel (left-handed mode); before it, that drag is held in place and the release sends.
 */
@RunWith(RobolectricTestRunner::class)
class LeftHandedMicTest : MediaChat() {

    /** In the chat last opened, the user holds the mic, speaks and slides the finger rightwards across the screen, through the window at the mic's place. */
    private fun dragMicRight() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val mic = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last().bottomSheet!!.findViewById<View>(R.id.send_voice).parent as View
        val at = IntArray(2).also { mic.getLocationInWindow(it) }
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 10f + mic.rootView.width, MotionEvent.ACTION_UP to 10f + mic.rootView.width)) {
            mic.rootView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + x, at[1] + 10f, 0))
            SignedInApp.settle()
            if (action == MotionEvent.ACTION_DOWN) File(BaseZangiFragment.getCallScreenState().recordingPath!!).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(6000)) }
        }
    }

    private fun messages() = EngineStandIn.inbox(bob).count { it["kind"] == "message" }

    @Test
    fun theLeftRightRowMakesTheMicDraggedRightCancel() {
        openChatWithBob()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2500, 0) }
        dragMicRight()
        SignedInApp.settleUntil { messages() > 0 }
        assertEquals(1, messages())

        home.onBackPressed()
        SignedInApp.settle()
        val settings = MoreTabRows.open(home, R.string.chat_settings)
        settings.findViewById<View>(R.id.switch_left_right).performClick()
        assertTrue(MoreTabRows.switchOn(settings, R.id.check_switch_left_right))
        settings.finish()
        ZangiConversationManager.openChat(bob, null, home)
        SignedInApp.settle()
        dragMicRight()
        SignedInApp.settle()
        assertEquals(1, messages())
    }
}

/** More tab, chat settings, font size: the size picked paints Bob's text larger in his chat opened again. */
@RunWith(RobolectricTestRunner::class)
class ChatFontSizeTest : MediaChat() {
    @Test
    fun fontSizeChangesMessageText() {
        openChatWithBob()
        val id = EngineStandIn.sendText(bob, EngineStandIn.appAccount(), "Hello Ann")
        SignedInApp.settleUntil { chat.getAdapter()!!.messages.any { it.msgId == id } }
        val before = drawnSize(id)
        assertTrue(before > 0f)

        val settings = MoreTabRows.open(home, R.string.chat_settings)
        settings.findViewById<View>(R.id.change_font_size).performClick()
        SignedInApp.settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3) // 130%
        SignedInApp.settle()
        settings.finish()
        assertEquals(1.3f, ZangiEngine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 0f), 0.001f)

        home.onBackPressed()
        SignedInApp.settle()
        lay(home.findViewById(R.id.tab_sms_recycler_view)).getChildAt(0).performClick()
        SignedInApp.settle()
        chat = home.supportFragmentManager.fragments.filterIsInstance<SmsConversationScreen>().last()
        assertEquals(before * 1.3f, drawnSize(id), 0.01f)
    }

    /**
     * The text size of the layout that Bob's bubble [id] draws its text with (read from the view: Robolectric's
     * legacy graphics keep no size in the paint a layout draws with, nor in its measures).
     */
    private fun drawnSize(id: String): Float {
        val item = find(layOut()) { it is TextItem && it.message?.msgId == id }!!
        return (TextItem::class.java.getDeclaredField("textLayout").apply { isAccessible = true }.get(item) as Layout).paint.textSize
    }
}
