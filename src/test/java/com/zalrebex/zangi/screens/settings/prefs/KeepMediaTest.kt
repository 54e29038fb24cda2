package com.zalrebex.zangi.screens.settings.prefs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivityUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * More tab, data and storage: the keep-media period picked there is shown and offered again when the screen opens anew; when the app comes back
 * to its chats, a photo of Bob's chat older than the period is removed and a newer one kept.
 */
@RunWith(RobolectricTestRunner::class)
class KeepMediaTest : MediaChat() {

    @Test
    fun theKeepMediaPeriodIsKept() {
        openChatWithBob()
        fun open(): Activity {
            MoreTabRows.tap(home, R.string.data_storage)
            val screen = SignedInApp.launch<DataStorageActivity>(shadowOf(home).nextStartedActivity)
            SignedInApp.settle()
            return screen
        }
        fun ui(screen: Activity) = find(screen.window.decorView) { it is DataStorageActivityUi } as DataStorageActivityUi

        val first = open()
        assertEquals(first.getString(R.string.three_days), ui(first).keepMediaMode!!.text.toString())
        ui(first).keepMedia!!.performClick()
        val periods = ShadowDialog.getLatestDialog() as AlertDialog
        periods.listView.performItemClick(null, 2, 2)
        assertEquals(first.getString(R.string.one_week), ui(first).keepMediaMode!!.text.toString())
        first.finish()

        val again = open()
        assertEquals(again.getString(R.string.one_week), ui(again).keepMediaMode!!.text.toString())
        ui(again).keepMedia!!.performClick()
        assertEquals(2, (ShadowDialog.getLatestDialog() as AlertDialog).listView.checkedItemPosition)
        ShadowDialog.getLatestDialog().dismiss()
        again.finish()

        fun photoFromBob(): File {
            val id = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", jpeg())
            SignedInApp.settleUntil { chat.getAdapter()!!.messages.singleOrNull { it.msgId == id }?.filePath?.let { File(it).exists() } == true }
            return File(chat.getAdapter()!!.messages.single { it.msgId == id }.filePath!!)
        }
        // the device's files: one photo came eight days ago, the other three
        val old = photoFromBob().apply { setLastModified(System.currentTimeMillis() - Duration.ofDays(8).toMillis()) }
        val newer = photoFromBob().apply { setLastModified(System.currentTimeMillis() - Duration.ofDays(3).toMillis()) }
        home.onBackPressed()
        SignedInApp.settle()
        // the user leaves the app and comes back to its chats
        val field = ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }
        (field.get(shadowOf(home)) as ActivityController<*>).pause().resume()
        SignedInApp.settleUntil { !old.exists() }
        assertFalse(old.exists())
        assertTrue(newer.exists())
    }
}
