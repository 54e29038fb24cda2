/*
 * Sets a connected Wi-Fi network before sign-up, opens the low-bandwidth screen and clicks its
 * Wi-Fi switch twice. After each click it reads the network type the engine reports. The first
 * click must make the engine report the 2G type, and the second must bring back the Wi-Fi type.
 */
package com.zalrebex.zangi.screens.settings.prefs

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.NetUtils
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** More tab, low-bandwidth mode: on Wi-Fi, the Wi-Fi switch has the engine treat the network as 2G, and turning it off undoes that. */
@RunWith(RobolectricTestRunner::class)
class LowDataUsageTest {

    @Test
    fun theWifiSwitchReachesTheEngine() {
        EngineStandIn.reset()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network is connected Wi-Fi from the start, so the Wi-Fi type is what the
        // second click is expected to restore.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val home = SignedInApp.signUp("ann_lowdata")
        MoreTabRows.tap(home, R.string.low_bandwidch_mode_title)
        val screen = SignedInApp.launch<FragmentActivity>(shadowOf(home).nextStartedActivity)
        SignedInApp.settle()
        val wifi = screen.findViewById<SwitchCompat>(R.id.switch_wi_fi)

        wifi.performClick()
        SignedInApp.settle()
        assertEquals(NetUtils.NetworkTypeInfo.TBIReachableVia2G.type, EngineStandIn.networkType())

        wifi.performClick()
        SignedInApp.settle()
        assertEquals(NetUtils.NetworkTypeInfo.TBIReachableViaWiFi.type, EngineStandIn.networkType())
    }
}
