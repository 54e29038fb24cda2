package com.zalrebex.zangi.core.services.impl

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.utils.NetUtils
import com.zalrebex.zangi.host.engine.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo

/** After sign-up the registered app keeps its connection: no reconnect, no second start of the messaging service. */
@RunWith(RobolectricTestRunner::class)
class ConnectionStaysUpTest {

    /**
     * Counts log entries whose message contains the text, since the log was last cleared.
     */
    private fun logged(text: String) = ShadowLog.getLogs().count { it.msg.contains(text) }

    @Test
    fun aRegisteredAppDoesNotReconnectWhileConnected() {
        EngineStandIn.reset()
        SignedInApp.signUp("ann_lee")
        // sign-up registers more than once: wait until its starts are over (two quiet seconds, at most 20)
        var starts = -1
        // starts begins at -1, so the loop always runs once and stops when two checks two seconds
        // apart agree. For example, counts of 1, 2, 2 end it on the third check.
        val until = System.currentTimeMillis() + 20_000
        while (starts != logged("Messaging Service started") && System.currentTimeMillis() < until) {
            starts = logged("Messaging Service started")
            Thread.sleep(2000)
            SignedInApp.settle()
        }
        // Counting starts again from zero, so any start logged from here on is a reconnect.
        ShadowLog.clear()
        // Ten checks, one second apart, require the connection to stay up for each of them.
        repeat(10) {
            Thread.sleep(1000)
            SignedInApp.settle()
            assertTrue(RegistrationService.isConnected())
        }
        assertEquals(0, logged("AppWrapper.reconnect start"))
        assertEquals(0, logged("Messaging Service started"))
        assertTrue(EngineStandIn.isRegistered())
    }
}

/** The device loses its network while the app runs: the engine hears that no network is left. */
@RunWith(RobolectricTestRunner::class)
class LostNetworkReachesTheEngineTest {
    @Test
    fun aLostNetworkIsReportedToTheEngine() {
        EngineStandIn.reset()
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A connected Wi-Fi network is set before sign-up, so the first broadcast reports Wi-Fi.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        SignedInApp.signUp("ann_offline")
        // The broadcast makes the app read the active network and pass its type to the engine.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        SignedInApp.settleUntil(10_000) { EngineStandIn.networkType() == NetUtils.NetworkTypeInfo.TBIReachableViaWiFi.type }
        assertEquals(NetUtils.NetworkTypeInfo.TBIReachableViaWiFi.type, EngineStandIn.networkType())

        // With no active network left, the next broadcast must report the network as not
        // reachable.
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        SignedInApp.settleUntil(10_000) { EngineStandIn.networkType() == NetUtils.NetworkTypeInfo.TBINotReachable.type }
        assertEquals(NetUtils.NetworkTypeInfo.TBINotReachable.type, EngineStandIn.networkType())
    }
}
