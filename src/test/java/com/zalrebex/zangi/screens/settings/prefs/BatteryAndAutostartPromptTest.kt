/*
 * Sets the device maker before sign-up, then gives the account a chat message from another number
 * through ChatMessaging.others. The test opens that chat and checks the intents the app starts. It
 * first drains the activities started so far until the battery-optimization request appears, so
 * other launches before it do not break the test. It then follows the home banner's dialog to the
 * app's notification settings.
 */
package com.zalrebex.zangi.screens.settings.prefs

import android.provider.Settings
import android.view.View
import android.widget.Button
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.sms.ChatMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

/** On a maker's phone that stops background apps: opening a chat asks to leave the app out of battery saving, and home's banner leads to the maker's settings. */
@RunWith(RobolectricTestRunner::class)
class BatteryAndAutostartPromptTest : ChatMessaging() {

    @Test
    fun theBatteryAndAutostartPromptsOpenTheSystemSettings() {
        EngineStandIn.reset()
        // Set before signUp, so the app reads this maker from its very first start.
        ShadowBuild.setManufacturer("HUAWEI")
        val home = SignedInApp.signUp("ann_battery")
        // Each pair is a sender's number and the text of the message they send to Ann.
        others("37455000222" to "Hi Ann")

        chatRow(chatList(home), "37455000222").performClick()
        SignedInApp.settle()
        // The sequence ends when nextStartedActivity returns null, so first throws if no started
        // activity carries the battery-optimization action.
        val whitelist = generateSequence { shadowOf(home).nextStartedActivity }.first { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        // The request names the app as "package:" followed by its package name.
        assertEquals("package:" + home.packageName, whitelist.dataString)

        val banner = home.findViewById<View>(R.id.enablet_notification)
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        // The dialog opened by the banner has a settings button, which starts the system settings
        // activity.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.settings).performClick()
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        // The notification settings intent carries the package name as the app-package extra.
        assertEquals(home.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
