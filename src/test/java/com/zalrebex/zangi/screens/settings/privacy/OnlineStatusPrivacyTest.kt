/*
 * Signs up, reads the account's presence from the engine, then clicks the first switch on the
 * privacy screen twice. With the switch off, the engine must report the account unavailable with a
 * last activity of 0. With it on again, the account must be available.
 */
package com.zalrebex.zangi.screens.settings.privacy

import androidx.appcompat.widget.SwitchCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.screens.settings.more.BalanceTest.Companion.find
import com.zalrebex.zangi.screens.settings.prefs.MoreTabRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Privacy settings, online status: turned off, the others see the app's account neither online nor when last seen; turned on, online again. */
@RunWith(RobolectricTestRunner::class)
class OnlineStatusPrivacyTest {
    @Test
    fun hidingTheOnlineStatusHidesItFromTheOthers() {
        EngineStandIn.reset()
        val home = SignedInApp.signUp("ann_hidden")
        val ann = EngineStandIn.appAccount()
        assertEquals("available", EngineStandIn.presence(ann)["status"])

        val privacy = MoreTabRows.open(home, R.string.privacy_settings)
        // The first SwitchCompat found in the view tree is taken as the online switch, so a switch
        // placed above it would be found instead.
        val online = find(privacy.window.decorView) { it is SwitchCompat } as SwitchCompat
        assertTrue(online.isChecked)
        online.performClick()
        // The test waits until the engine reports the change before checking both presence fields.
        SignedInApp.settleUntil { EngineStandIn.presence(ann)["status"] == "unavailable" }
        assertEquals("unavailable", EngineStandIn.presence(ann)["status"])
        assertEquals(0L, EngineStandIn.presence(ann)["lastActivity"])

        online.performClick()
        SignedInApp.settleUntil { EngineStandIn.presence(ann)["status"] == "available" }
        assertEquals("available", EngineStandIn.presence(ann)["status"])
    }
}
