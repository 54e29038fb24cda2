package com.zalrebex.zangi.notifications.quickchat

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.QuickChatActivity
import com.zalrebex.zangi.core.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** C30: with quick chat on and another app in front, Bob's text pops up; the reply typed there reaches Bob. */
@RunWith(RobolectricTestRunner::class)
class QuickChatTest {
    @Test
    fun aReplyFromTheQuickChatPopupReachesTheSender() {
        SignedInApp.signUpWithBob()
        PreferenceUtils.setValue(AppConstants.quickChatEnableKey, "true")
        val app = RuntimeEnvironment.getApplication()
        val otherApp = ActivityManager.RunningTaskInfo().apply { baseActivity = ComponentName("com.example.launcher", "com.example.launcher.Home") }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(otherApp))
        while (shadowOf(app).nextStartedActivity != null) Unit

        EngineStandIn.sendText("37491000001", EngineStandIn.appAccount(), "free tonight?")
        SignedInApp.settleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == QuickChatActivity::class.java.name }
        val popup = SignedInApp.launch<FragmentActivity>(shadowOf(app).nextStartedActivity)
        SignedInApp.settle()
        assertEquals("free tonight?", popup.findViewById<TextView>(R.id.text_message).text.toString())

        popup.findViewById<EditText>(R.id.message_input).setText("sure")
        popup.findViewById<android.view.View>(R.id.send_button).performClick()
        SignedInApp.settleUntil { EngineStandIn.inbox("37491000001").any { it["msg"] == "sure" } }
        assertEquals(listOf("sure"), EngineStandIn.inbox("37491000001").filter { it["kind"] == "message" }.map { it["msg"] })
    }
}
