/*
 * Tracks connectivity for the engine as a singleton object. start registers a CONNECTIVITY_ACTION
 * receiver, and each broadcast spawns a thread that restarts a 1.5 second timer. When the timer
 * fires, handleConnectivityChange compares the active network type and local IPv4 address with the
 * last seen values. A change posts INTERNET_CONECTED notifications and signalling events, a loss
 * posts INTERNET_CONECTION_FAILED, and the native layer is told the network type. lastNetworkType
 * and lastIpAddress are the shared state behind getStatus and getSessionId, and stop undoes start.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.utils.AppUtils
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.CallState
import com.zalrebex.zangi.core.events.ConnectionEvent
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NamedTimer
import com.zalrebex.zangi.core.utils.NetUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.TimerTask

@SuppressLint("StaticFieldLeak")
object ZangiNetworkService : ZangiBaseService(), CallState {
    private val TAG = ZangiNetworkService::class.java.canonicalName
    /**
     * -1 means no network; any other value is the active NetworkInfo type. It is reset to -1 on
     * disconnect.
     */
    private var lastNetworkType = -1
    /**
     * null means no address has been seen since the last disconnect, and it gates the first
     * reconnect event.
     */
    private var lastIpAddress: String? = null
    private var started: Boolean = false
    /**
     * Kept apart from connectivityReceiver so stop unregisters only once, since unregistering an
     * unknown receiver throws on Android.
     */
    private var receiverRegistered: Boolean = false
    private var connectivityReceiver: BroadcastReceiver? = null
    private var changeTimer: NamedTimer? = null
    private var changeTimerTask: TimerTask? = null
    /**
     * Quiet period after the last broadcast before that broadcast is handled.
     */
    private var changeDelayMs: Long = 1500
    private val lock = Any()

    /**
     * The task runs on the timer's own thread, not the main thread, and uses the context and
     * intent of the broadcast that scheduled it.
     */
    private fun changeTimerTaskNew(context: Context, intent: Intent): TimerTask {
        return object : TimerTask() {
            override fun run() {
                Logger.info(TAG, "getNetworkChangeTimerTask() run()")
                handleConnectivityChange(context, intent)
            }
        }
    }

    private fun handleConnectivityChange(context: Context, intent: Intent) {
        val actionName = intent.action
        Logger.debug(TAG, "NetworkService::BroadcastReceiver($actionName)")

        val connectivityManager = context.getSystemService(
                Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val engineInstance = ZangiEngine.getInstance()

        // When the "continue" setting is true, a reconnect from no address (lastIpAddress null)
        // sends no event, but later address changes still do.
        val doNotRestoreZangiCall = engineInstance.getConfigurationService().getBoolean("continue", false)

        val checkNetworkInfo = connectivityManager.activeNetworkInfo
        if (checkNetworkInfo != null && checkNetworkInfo.isAvailable && checkNetworkInfo.isConnected) {
            Logger.info(TAG, checkNetworkInfo.toString())
            // A new type always updates lastNetworkType, even if no IPv4 address is found yet.
            if (lastNetworkType != checkNetworkInfo.type) {
                Logger.info(TAG, "RECONNECT network type changed $lastNetworkType,  lastNetworkType = ${checkNetworkInfo.type}")
                lastNetworkType = checkNetworkInfo.type
                val ipAddress = findLocalIpAddress(false)
                if (ipAddress != null) {
                    // Example: with "continue" false, any new address fires. With it true and
                    // lastIpAddress null, the test is false, yet the address is still stored, so
                    // the next change fires.
                    if ((lastIpAddress != null || !doNotRestoreZangiCall) && NetworkUtils.ConnectivityChecker.isAvailable()) {
                        NotificationCenter.postNotification(NotificationId.INTERNET_CONECTED, intent)
                        ZangiEngine.getInstance().signallingService.signalingManager?.actionNetworkChangeEventArgs(ZangiNetworkChangeEventArgs(ConnectionEvent.INTERNET_CONECTED))
                    }
                    lastIpAddress = ipAddress
                }
            } else {
                val ipAddress = findLocalIpAddress(false)
                if (ipAddress != null && (lastIpAddress == null || lastIpAddress != ipAddress)) {
                    Logger.info(TAG, String.format("RECONNECT ip changed %s->%s type=%d", "lastIpAddress = $lastIpAddress", ipAddress, checkNetworkInfo.type))
                    if ((lastIpAddress != null || !doNotRestoreZangiCall) && NetworkUtils.ConnectivityChecker.isAvailable()) {
                        NotificationCenter.postNotification(NotificationId.INTERNET_CONECTED, intent)
                        ZangiEngine.getInstance().signallingService.signalingManager?.actionNetworkChangeEventArgs(ZangiNetworkChangeEventArgs(ConnectionEvent.INTERNET_CONECTED))
                    }
                    lastIpAddress = ipAddress
                }
            }
            // The native layer is told the type after every connected broadcast, whether or not an
            // event fired.
            val networkType = NetUtils.getNetworkType()
            ZangiWrapper.onNetChange(networkType.type)
        } else {
            Logger.info(TAG, "NONE")
            // Clearing both makes the next connection count as a type change.
            lastIpAddress = null
            lastNetworkType = -1

            // The failure is reported only when the connectivity checker also finds no internet.
            // Otherwise only the cached state is reset.
            if (!NetworkUtils.ConnectivityChecker.isAvailable()) {
                val networkType = NetUtils.getNetworkType()
                ZangiWrapper.onNetChange(networkType.type)
                NotificationCenter.postNotification(NotificationId.INTERNET_CONECTION_FAILED, intent)
                ZangiEngine.getInstance().signallingService.signalingManager?.actionNetworkChangeEventArgs(ZangiNetworkChangeEventArgs(ConnectionEvent.INTERNET_CONECTION_FAILED))
            }
        }
    }

    // Restarts the delay on every event, so only the last change within the delay is handled
    private fun scheduleNetworkChange(context: Context, intent: Intent) {
        // The lock keeps broadcast threads from interleaving the cancel-and-replace of the timer.
        // A fresh NamedTimer is made each time because the old one has just been cancelled.
        synchronized(lock) {
            if (changeTimer != null) {
                changeTimer!!.cancel()
                changeTimer!!.purge()
                changeTimer = null
                if (changeTimerTask != null) {
                    changeTimerTask!!.cancel()
                    changeTimerTask = null
                }
            }
            changeTimer = NamedTimer("Network change timer")
            changeTimerTask = changeTimerTaskNew(context, intent)
            changeTimer?.schedule(changeTimerTask, changeDelayMs)
        }
    }

    /**
     * Asks the system directly, unlike getStatus, which returns the cache updated by broadcasts.
     */
    override fun isConnected(): Boolean {
        return SystemServiceManager.isNetworkConnected()
    }

    fun isOnline(): Boolean = isConnected()

    fun isNetworkAvailable(): Boolean = isConnected()

    /** 1 for Wi-Fi, 0 for cellular, -1 without a network, as getStatus. */
    fun getNetworkType(): Int = getStatus()

    fun getConnectionType(): Int = getStatus()

    fun isRegistered(): Boolean = RegistrationService.isRegistered()

    fun isRegistering(): Boolean = RegistrationService.getRegistering().get()

    fun findLocalIpAddress(ofIPv6: Boolean): String? {
        val addrs = HashMap<String, InetAddress>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val niface = interfaces.nextElement()
                if (!niface.isUp) continue
                val iaddresses = niface.inetAddresses
                while (iaddresses.hasMoreElements()) {
                    val iaddress = iaddresses.nextElement()
                    Logger.debug(TAG, iaddress.hostAddress)
                    if (iaddress is Inet4Address && !ofIPv6 || iaddress is Inet6Address && ofIPv6) {
                        val name = niface.name
                        // Keyed by interface name, so only the last matching address of each
                        // interface survives. HashMap order decides which interface wins when
                        // several qualify.
                        addrs[name] = iaddress
                    }
                }
            }

            if (addrs.size > 0) {
                for ((_, value) in addrs) {

                    if (!value.isLoopbackAddress) {
                        if (ofIPv6) {
                            // The cast holds because only Inet6Address values are stored when
                            // ofIPv6 is true.
                            if ((value as Inet6Address).isLinkLocalAddress) continue
                        }
                        return value.getHostAddress()
                    }
                }
                return addrs.values.iterator().next().hostAddress
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.toString())
        }


        return null
    }

    /**
     * Looks the address up only while the cache is null. Otherwise it returns what start or the
     * last handled broadcast stored.
     */
    override fun getSessionId(): String? {
        if (lastIpAddress == null) {
            lastIpAddress = findLocalIpAddress(false)
        }

        return lastIpAddress
    }

    override fun start(): Boolean {
        Logger.debug(TAG, "Starting...")
        // Registration and seeding happen only on the first start, so a second start just sets
        // started.
        if (connectivityReceiver == null) {
            val connectivityManager = SystemServiceManager.connectivityManager
            if (connectivityManager != null) {
                val checkNetworkInfo = connectivityManager.activeNetworkInfo
                // Seeding with the current network keeps the first broadcast on the same network
                // from counting as a type change.
                if (checkNetworkInfo != null && checkNetworkInfo.isAvailable && checkNetworkInfo.isConnected) {
                    lastNetworkType = checkNetworkInfo.type
                    lastIpAddress = findLocalIpAddress(false)
                }
            }

            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

            connectivityReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // onReceive runs on the main thread, so each broadcast's scheduling is moved
                    // to a new thread.
                    val r = Runnable { scheduleNetworkChange(context, intent) }
                    Thread(r).start()
                }
            }
            context.registerReceiver(connectivityReceiver, filter)
            receiverRegistered = true
        }

        started = true
        return true
    }

    override fun stop(): Boolean {
        Logger.debug(TAG, "Stopping...")

        // Calling stop before start returns false and leaves the state unchanged.
        if (!started) {
            Logger.warn(TAG, "Not started...")
            return false
        }

        if (changeTimer != null) {
            changeTimer!!.cancel()
            changeTimer!!.purge()
            changeTimer = null
        }
        if (changeTimerTask != null) {
            changeTimerTask!!.cancel()
            changeTimerTask = null
        }

        if (connectivityReceiver != null) {

            // Unregisters through the application context, the same context that start registered
            // on.
            val appContext = MainApplication.getAppContext()
            if (appContext != null) {
                if (receiverRegistered) {
                    appContext.unregisterReceiver(connectivityReceiver)
                    receiverRegistered = false
                }
            }
            connectivityReceiver = null
        }
        started = false
        return true
    }

    /**
     * Reads the cache filled by start and by handled broadcasts, not the live network.
     */
    override fun getStatus(): Int {
        return lastNetworkType
    }


    /** The signed-in user's number as a number (0 before registration); outgoing calls hand it on as their extra wait. */
    fun getUserId(): Long = AppUtils.getCurrentRegisteredUserId().filter { it.isDigit() }.toLongOrNull() ?: 0L
}
