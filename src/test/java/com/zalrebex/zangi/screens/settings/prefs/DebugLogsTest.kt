package com.zalrebex.zangi.screens.settings.prefs

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * More tab, debug rows: the day's log goes to the server's file store ("send server log") and by mail to the developers' address, and removing the logs deletes them; the server row, titled with
 * the engine's server address, opens it for editing; the function switch's low-bandwidth mode turns on both of the low-data screen's modes.
 */
@RunWith(RobolectricTestRunner::class)
class DebugLogsTest {

    @Test
    fun logsAreUploadedMailedThenRemoved() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_debug")
        // this build writes no log file of its own: the day's log stands ready as a debug build leaves it
        val log = File(Logger.getLogFilePath()).apply { writeText("a line for the log\n") }
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)

        // "send server log": a copy goes to the file store under the account's folder; its upload's end hides the progress
        MoreTabRows.tap(home, "send_logs")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val progress = home.findViewById<View>(R.id.log_upload_progress)
        assertEquals(View.VISIBLE, progress.visibility)
        SignedInApp.settleUntil { progress.visibility == View.GONE }
        assertEquals(View.GONE, progress.visibility)
        val uploaded = BackendServer.storedPaths("ellofiletransfer").single()
        assertTrue(uploaded.startsWith(EngineStandIn.appAccount() + "/"))
        assertEquals(log.readText(), String(BackendServer.storedFile("ellofiletransfer", uploaded)!!))

        MoreTabRows.tap(home, "send_logs")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val mail = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf(ZangiWrapper.getUrlByType(ApiEndpoint.DEVELOPER_EMAIL.ordinal)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(log.name, mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)

        MoreTabRows.tap(home, "remove_logs")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settleUntil { !log.exists() }
        assertFalse(log.exists())

        fun open(title: String): FragmentActivity {
            MoreTabRows.tap(home, title)
            return SignedInApp.launch<FragmentActivity>(shadowOf(home).nextStartedActivity).also { SignedInApp.settle() }
        }
        val server = open(ZangiWrapper.getUrlByType(ApiEndpoint.SERVER.ordinal))
        val host = find(server.window.decorView) { it is EditText } as EditText
        assertEquals(ZangiWrapper.getUrlByType(ApiEndpoint.SERVER.ordinal), host.text.toString())
        host.setText("127.0.0.1:7070")
        (find(server.window.decorView) { it is Button } as Button).performClick()
        assertTrue(server.isFinishing)

        val functions = open("Functionality Switcher")
        val lowBandwidth = find(functions.window.decorView) { it is SwitchCompat && it.text == functions.getString(R.string.low_bandwidch_mode_title) } as SwitchCompat
        lowBandwidth.performClick()
        functions.finish()
        val lowData = open(home.getString(R.string.low_bandwidch_mode_title))
        assertTrue(lowData.findViewById<SwitchCompat>(R.id.switch_wi_fi).isChecked)
        assertTrue(lowData.findViewById<SwitchCompat>(R.id.switch_cellular).isChecked)
    }
}
