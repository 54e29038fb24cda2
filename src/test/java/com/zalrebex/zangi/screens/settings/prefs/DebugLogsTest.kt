package com.zalrebex.zangi.screens.settings.prefs

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** More tab, debug rows: the day's log goes by mail to the developers' address, and removing the logs deletes them. */
@RunWith(RobolectricTestRunner::class)
class DebugLogsTest {

    @Test
    fun logsAreMailedThenRemoved() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_debug")
        // this build writes no log file of its own: the day's log stands ready as a debug build leaves it
        val log = File(Logger.getLogFilePath()).apply { writeText("a line for the log\n") }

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
    }
}
