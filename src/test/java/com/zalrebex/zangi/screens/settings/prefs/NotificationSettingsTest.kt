/*
 * Sets the device maker and signs up with Bob as a contact, then has Bob send texts to read the
 * notification channel each one is posted on. The first visit to notification settings follows the
 * autostart prompt and turns off message sound, vibration, join notices and preview. Bob's next
 * text must then land on a channel with neither sound nor vibration, and the back end must report
 * join notices off. A second visit must show both switches off; after a confirmed reset they are
 * on again and the back end sees join notices on.
 */
package com.zalrebex.zangi.screens.settings.prefs

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.notifications.MessageNotificationTest.Companion.chatNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

/**
 * More tab, notification settings: on a maker's phone that stops background apps the autostart prompt opens the maker's screen for it; message
 * sound and vibration turned off give Bob's next text a silent channel; join notices and message preview turned off are kept and the back end
 * told; reset turns them on again.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {

    private fun open(home: FragmentActivity) = MoreTabRows.open(home, R.string.notification_settings)

    private fun switch(screen: FragmentActivity, id: Int) = MoreTabRows.switchOn(screen, id)

    @Test
    fun joinNoticesAndPreviewAreKeptSentAndReset() {
        // The maker is set before sign-up, and the autostart check below expects that maker's
        // power-settings component.
        ShadowBuild.setManufacturer("Meizu")
        val home = SignedInApp.signUpWithBob()
        val number = EngineStandIn.appAccount()
        // This is the number the texts below come from and the chat whose notification is read.
        val bob = "37491000001"
        val channels = home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The helper remembers Bob's current chat notification before sending, so the channel it
        // reads belongs to the new text and not to a stale notification.
        fun channelOfBobsText(text: String) = chatNotification(bob).let { before ->
            EngineStandIn.sendText(bob, number, text)
            // Identity (!==) is compared rather than equality, so a re-posted notification object
            // counts as new.
            SignedInApp.settleUntil { chatNotification(bob).let { it != null && it !== before } }
            channels.getNotificationChannel(chatNotification(bob)!!.channelId)
        }
        val loud = channelOfBobsText("are you there?")
        assertNotNull(loud.sound)
        assertTrue(loud.shouldVibrate())

        val first = open(home)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.settings).performClick()
        // The settings button on the autostart prompt must start the maker's power-permission
        // activity, named by its package and class.
        assertEquals(ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity"), shadowOf(first).nextStartedActivity.component)
        first.findViewById<View>(R.id.message_inapp_sound_layout).performClick()
        first.findViewById<View>(R.id.message_inapp_vibrate_layout).performClick()
        assertTrue(switch(first, R.id.check_box_join_notification))
        first.findViewById<View>(R.id.show_join_notification).performClick()
        first.findViewById<View>(R.id.show_preview_layout).performClick()
        // The test waits until the back end reports join notices off rather than asserting
        // straight after the clicks.
        SignedInApp.settleUntil { !BackendServer.joinNotifications(number) }
        assertFalse(BackendServer.joinNotifications(number))
        first.finish()
        val quiet = channelOfBobsText("still there?")
        assertNull(quiet.sound)
        assertFalse(quiet.shouldVibrate())

        val again = open(home)
        // A fresh screen shows both switches off, so the choices were stored and not only shown on
        // the first screen.
        assertFalse(switch(again, R.id.check_box_join_notification))
        assertFalse(switch(again, R.id.check_box_show_preview_status))
        again.findViewById<View>(R.id.reset_notification_layout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the confirmed reset, the test waits until the back end sees join notices on again.
        SignedInApp.settleUntil { BackendServer.joinNotifications(number) }
        assertTrue(BackendServer.joinNotifications(number))
        assertTrue(switch(again, R.id.check_box_show_preview_status))
    }
}
