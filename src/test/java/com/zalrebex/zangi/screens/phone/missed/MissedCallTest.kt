/*
 * Signs up, has a registered caller who is not a phone contact call in, and shows the call screen
 * over home. The caller then hangs up before anyone answers. The result is checked in three
 * places: the notification under MISSED_CALL_ID, the badge on the calls tab once home resumes, and
 * the single entry in RecentServiceImpl marked MISSED.
 */
package com.zalrebex.zangi.screens.phone.missed

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.model.recent.CallStatus
import com.zalrebex.zangi.extended.BadgeView
import com.zalrebex.zangi.core.services.impl.RecentServiceImpl
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** A caller with no contact on the phone hangs up while the call rings: a missed call, notified and counted on the calls tab's badge. */
@RunWith(RobolectricTestRunner::class)
class MissedCallTest {
    @Test
    fun aCallNotAnsweredIsStoredMissedAndNotified() {
        EngineStandIn.reset()
        // Every media source gets a 200 ms duration and no preparation delay, so playback during
        // the call can prepare in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val home = SignedInApp.signUp("missed_one")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        BackendServer.register(CALLER, "Carl", "Moss")
        EngineStandIn.signIn(CALLER)
        val id = EngineStandIn.call(CALLER, false)
        // This only peeks, so the intent stays queued for the launch below.
        SignedInApp.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // the call screen comes over home, which pauses until the call screen leaves
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home)
        SignedInApp.launch<CallingFragmentActivity>(shadowOf(app).nextStartedActivity)
        SignedInApp.settle()

        EngineStandIn.hangup(id)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        SignedInApp.settleUntil { notifications.getNotification(MISSED_CALL_ID) != null }
        // Home is resumed once the notification exists, so the badge is read from a home that has
        // seen the missed call.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home)
        SignedInApp.settle()
        // the calls tab's badge counts the missed call
        val badge = find(HomeActivity.tabLayout.getTabAt(1)!!.customView!!) { it is BadgeView } as BadgeView
        assertEquals(View.VISIBLE to "1", badge.visibility to badge.text.toString())

        // single() also asserts that the missed call made exactly one recent entry.
        val recent = RecentServiceImpl.getInstance().recents.single()
        assertEquals(CallStatus.MISSED, recent.status)
        // The check uses containment, not equality, so extra formatting around the stored number
        // still passes; the number is also the failure message.
        assertTrue(recent.number, recent.number.contains(CALLER))
        val shown = notifications.getNotification(MISSED_CALL_ID)
        assertNotNull(shown)
        // android.text is the key under which the notification's body text is stored.
        assertTrue(shown.extras.getCharSequence("android.text").toString().contains(CALLER))
    }

    companion object {
        const val CALLER = "37491000444"
        const val MISSED_CALL_ID = 19833899
    }
}
