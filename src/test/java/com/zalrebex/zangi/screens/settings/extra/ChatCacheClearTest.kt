package com.zalrebex.zangi.screens.settings.extra

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.filetransfer.MediaChat
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivityUi
import com.zalrebex.zangi.screens.settings.prefs.MoreTabRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Data and storage: a photo Bob sent counts in the cache use, shown for his chat; clearing the chat's cache deletes it and the use drops to 0. */
@RunWith(RobolectricTestRunner::class)
class ChatCacheClearTest : MediaChat() {

    @Test
    fun aChatsCacheIsShownAndCleared() {
        openChatWithBob()
        // sendFile returns the message id, which is the only key the test later uses to find this
        // message in the adapter and in storage.
        val id = EngineStandIn.sendFile(bob, "IMAGE", "sun.jpg", jpeg())
        // Runs pending work so the message and its stored file exist before the file path is read
        // below.
        SignedInApp.settle(60)
        // single throws unless exactly one message has this id, and filePath!! fails if nothing
        // was stored; the File is kept so its deletion can still be checked after the message
        // record is gone.
        val file = File(chat.getAdapter()!!.messages.single { it.msgId == id }.filePath!!)

        MoreTabRows.tap(home, R.string.data_storage)
        val screen = SignedInApp.launch<DataStorageActivity>(shadowOf(home).nextStartedActivity)
        // Waits until the screen has computed its caches, so the size read next is not the text
        // shown before loading.
        SignedInApp.settleUntil { screen.caches != null }
        val ui = find(screen.window.decorView) { it is DataStorageActivityUi } as DataStorageActivityUi
        // Compares against the app's own formatting of zero, so the check does not depend on the
        // unit text.
        assertNotEquals(AppUtils.formatByteSize(0), ui.cacheSize!!.text.toString())

        ui.cacheUsage!!.performClick()
        SignedInApp.settle()
        val list = find(ui.containerFragment!!) { it is RecyclerView } as RecyclerView
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // Position 2 is the last of the three rows; that row is tapped, and the confirmation
        // dialog's positive button is pressed.
        assertEquals(3, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settle(40)

        // After clearing, the total reads as formatted zero, the message record is gone and the
        // photo file is deleted.
        assertEquals(AppUtils.formatByteSize(0), ui.cacheSize!!.text.toString())
        assertNull(ZangiEngine.getInstance().storageService.getMessageById(id))
        assertFalse(file.exists())
    }
}
