package com.zalrebex.zangi.screens.sms.unread

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.extended.BadgeView
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The unread badge of a chat-list row, or null when none shows. */
internal fun badge(row: View) = row.findViewById<TextView>(R.id.conversation_history_item_badge)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

/** The chat row's and the chats tab's unread badges, and the count on the app's icon that the launcher shows (ShortcutBadger's broadcast to it). */
@RunWith(RobolectricTestRunner::class)
class UnreadBadgeTest : ChatMessaging() {
    @Test
    fun textsFromTheOtherAccountRaiseTheBadgeAndOpeningTheChatClearsIt() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_badge")
        installLauncher()
        others("37455001001" to "Hi Ann")
        EngineStandIn.sendText("37455001001", EngineStandIn.appAccount(), "Are you there?")
        SignedInApp.settleUntil { ZangiEngine.getInstance().storageService.getConversation("37455001001")?.unreadMsgCount == 2 }
        val list = chatList(home)
        assertEquals("2", badge(chatRow(list, "37455001001")))
        assertEquals(listOf("2"), tabBadges(home))
        assertEquals(2, launcherCount())

        chatRow(list, "37455001001").performClick()
        SignedInApp.settle()
        home.onBackPressed()
        SignedInApp.settle()
        assertEquals(null, badge(chatRow(chatList(home), "37455001001")))
        assertEquals(emptyList<String>(), tabBadges(home))
        assertEquals(0, launcherCount())
    }

    /** A home screen app on the device that shows counts on icons: its home activity, and its receiver of the badge broadcast. */
    private fun installLauncher() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val home = ComponentName(LAUNCHER, "$LAUNCHER.Home")
        pm.addActivityIfNotPresent(home)
        pm.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) })
        val receiver = ComponentName(LAUNCHER, "$LAUNCHER.BadgeReceiver")
        pm.addReceiverIfNotPresent(receiver)
        pm.addIntentFilterForReceiver(receiver, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
    }

    /** The count on the app's icon, as the launcher last received it for this app. */
    private fun launcherCount() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .last { it.`package` == LAUNCHER && it.getStringExtra("badge_count_package_name") == RuntimeEnvironment.getApplication().packageName }
        .getIntExtra("badge_count", -1)

    private companion object {
        const val LAUNCHER = "org.example.launcher"
    }

    /** What the chats tab's badge shows, as the home screen's visible badges. */
    private fun tabBadges(home: FragmentActivity) =
        views(home.window.decorView).filterIsInstance<BadgeView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
}
