package com.zalrebex.zangi.screens.settings.prefs

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** More tab, notification settings: join notices and message preview turned off are kept and the back end told; reset turns them on again. */
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {

    private fun open(home: FragmentActivity) = MoreTabRows.open(home, R.string.notification_settings)

    private fun switch(screen: FragmentActivity, id: Int) = MoreTabRows.switchOn(screen, id)

    @Test
    fun joinNoticesAndPreviewAreKeptSentAndReset() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_notes")
        val number = EngineStandIn.appAccount()
        val first = open(home)
        assertTrue(switch(first, R.id.check_box_join_notification))
        first.findViewById<View>(R.id.show_join_notification).performClick()
        first.findViewById<View>(R.id.show_preview_layout).performClick()
        SignedInApp.settleUntil { !BackendServer.joinNotifications(number) }
        assertFalse(BackendServer.joinNotifications(number))
        first.finish()

        val again = open(home)
        assertFalse(switch(again, R.id.check_box_join_notification))
        assertFalse(switch(again, R.id.check_box_show_preview_status))
        again.findViewById<View>(R.id.reset_notification_layout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignedInApp.settleUntil { BackendServer.joinNotifications(number) }
        assertTrue(BackendServer.joinNotifications(number))
        assertTrue(switch(again, R.id.check_box_show_preview_status))
    }
}
