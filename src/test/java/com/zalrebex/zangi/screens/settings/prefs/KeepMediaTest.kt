package com.zalrebex.zangi.screens.settings.prefs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivityUi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** More tab, data and storage: the keep-media period picked there is shown and offered again when the screen opens anew. */
@RunWith(RobolectricTestRunner::class)
class KeepMediaTest {

    @Test
    fun theKeepMediaPeriodIsKept() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_media")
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
    }
}
