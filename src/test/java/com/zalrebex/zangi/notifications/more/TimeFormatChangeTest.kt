/*
 * Inherits ChatMessaging's helpers: `others` delivers a message, and `chatList`/`chatRow` locate
 * its row on the home screen. The row's time text is read through reflection from the private
 * field dateTextView. It is compared with the stored message time, first in 12-hour form and then
 * in 24-hour form after the system setting changes and a time-changed broadcast is sent.
 */
package com.zalrebex.zangi.notifications.more

import android.content.Intent
import android.provider.Settings
import com.zalrebex.zangi.EasyTextView
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The device switches to the 24-hour clock; the time-change broadcast re-times the chat list's rows. */
@RunWith(RobolectricTestRunner::class)
class TimeFormatChangeTest : ChatMessaging() {
    @Test
    fun theTimeChangeBroadcastRedrawsTheChatListTimes() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_clock")
        others("37455000777" to "what time is it?")
        // The expected strings are built from the stored message time, not the wall clock, so they
        // match exactly what the row formats.
        val time = ZangiEngine.getInstance().storageService.getConversation("37455000777")!!.zangiMessages!!.time
        fun shown() = ReflectionHelpers.getField<EasyTextView>(chatRow(chatList(home), "37455000777"), "dateTextView").text
        // For a message at 15:05, this expects "3:05 PM" now and "15:05" after the switch.
        assertEquals(SimpleDateFormat("h:mm a", Locale.ENGLISH).format(Date(time)), shown())

        Settings.System.putString(home.contentResolver, Settings.System.TIME_12_24, "24")
        home.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        // Lets the broadcast receiver run and the row redraw before it is read again.
        SignedInApp.settle()
        assertEquals(SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date(time)), shown())
    }
}
