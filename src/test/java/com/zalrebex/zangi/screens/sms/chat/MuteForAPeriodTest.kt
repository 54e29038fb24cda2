/*
 * Checks that muting a one-to-one chat for the first period in the mute dialog keeps an incoming
 * message from notifying, and that a later message notifies again once the mute has lapsed. The
 * test first counts how many notifications a single message raises. It then mutes the chat through
 * the bar that the chat row's long press shows. Finally it moves the stored mute's time back, so
 * the mute service's own timer ends it without the test waiting real minutes.
 */
package com.zalrebex.zangi.screens.sms.chat

import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.BarButton
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MuteForAPeriodTest : ChatMessaging() {
    @Test
    fun aChatMutedFor15MinutesNotifiesNothingUntilTheyHavePassed() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_muter")
        val bob = "37455002901"
        others(bob to "first")
        val notifications = shadowOf(home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        SignedInApp.settleUntil { notifications.allNotifications.isNotEmpty() }
        // The count is measured here rather than assumed, and cancelAll then clears it, so the
        // muted phase starts from an empty notification list.
        val perMessage = notifications.allNotifications.size // the chat's and the group summary
        (home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

        chatRow(chatList(home), bob).performLongClick()
        SignedInApp.settle()
        home.window.decorView.findViewWithTag<View>(BarButton.UNMUTE_MESSAGE_BUTTON.value).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // 15 minutes
        SignedInApp.settle()
        EngineStandIn.sendText(bob, EngineStandIn.appAccount(), "while muted")
        // The test waits until the muted message is in storage and then settles once more, so any
        // notification for that message has had its chance to appear before the zero check.
        SignedInApp.settleUntil { ZangiEngine.getInstance().storageService.getMessages(bob).any { it.msg == "while muted" } }
        SignedInApp.settle()
        assertEquals(0, notifications.allNotifications.size)

        // fifteen minutes pass: the mute is dated back by that much, as the mute's timer reads the wall clock
        val mute = NotificationHelper.getInstance().muteService.getMuteItemByJid(bob)!!
        // Sixteen minutes rather than fifteen puts the whole period clearly in the past. The item
        // is then written back with addMuteItem so that storage holds the earlier time.
        mute.time -= TimeUnit.MINUTES.toMillis(16)
        ZangiEngine.getInstance().storageService.addMuteItem(mute)
        SignedInApp.settleUntil { NotificationHelper.getInstance().muteService.getMuteTypeByJid(bob) == null } // the mute's timer ends it
        EngineStandIn.sendText(bob, EngineStandIn.appAccount(), "after")
        SignedInApp.settleUntil { notifications.allNotifications.isNotEmpty() }
        // The count must equal the unmuted count, so the message after the mute raises exactly as
        // many notifications as the first one did.
        assertEquals(perMessage, notifications.allNotifications.size)
    }
}
