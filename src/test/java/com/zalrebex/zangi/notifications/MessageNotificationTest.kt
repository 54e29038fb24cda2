/*
 * Has Bob text Ann while the home screen is up, checks the posted notification's text, and then
 * follows its tap. The tap intent starts NavigationManagerActivity, which starts home again. The
 * test hands that intent to the running home through onNewIntent, called by reflection, and
 * expects Bob's chat to be the current conversation. chatNotification is also used by other tests.
 */
package com.zalrebex.zangi.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.NavigationManagerActivity
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.ZangiConversationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A text from Bob while Ann is on home posts a notification; tapping it opens Bob's chat. */
@RunWith(RobolectricTestRunner::class)
class MessageNotificationTest {
    companion object {
        /** The message notification that the app posted for [jid]'s chat. */
        fun chatNotification(jid: String): Notification? {
            val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Matches the notification id against the jid's hashCode, the per-chat id this lookup
            // expects; returns null until such a notification is active.
            return shadowOf(manager).activeNotifications.firstOrNull { it.id == jid.hashCode() }?.notification
        }
    }

    @Test
    fun tappingAMessageNotificationOpensTheChat() {
        val home = SignedInApp.signUpWithBob()
        EngineStandIn.sendText("37491000001", EngineStandIn.appAccount(), "are you there?")
        SignedInApp.settleUntil { chatNotification("37491000001") != null }
        val notification = chatNotification("37491000001")!!
        // no preview unless the settings ask for one
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.send_you_message_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val tap = shadowOf(notification.contentIntent).savedIntent
        Robolectric.buildActivity(NavigationManagerActivity::class.java, tap).setup()
        SignedInApp.settle()
        // Whatever NavigationManagerActivity started is taken from the application's queue, and
        // the test treats it as the intent bound for home.
        val toHome = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // onNewIntent is protected on Activity, hence the reflective call naming its Intent
        // parameter type.
        ReflectionHelpers.callInstanceMethod<Any>(home, "onNewIntent", ClassParameter.from(Intent::class.java, toHome))
        SignedInApp.settle()
        assertEquals("37491000001", ZangiConversationManager.getCurrentJid())
    }
}
