/*
 * Keeps the client registered with the server through two threads that share this object's state.
 * RegistrationThread polls once a second: it calls register() while the connection is down, and it
 * unregisters once the app has been in the background for more than 90 s with no call. register()
 * starts a worker thread that retries startEngine or reconnect, alternating ports, until a
 * callback clears registering. The connection callbacks reset the retry timestamps and call
 * notify() on this object, which cuts the worker's wait short. backgroundTime and inBackground
 * control whether background network changes may trigger registration.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.wrapper.AppWrapper
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object RegistrationService {

    private var TAG = "RegistrationService"
    private val DEBUG = false

    /**
     * These ports are used in turn by nextPort(). Port 80 replaces both while useHttpPort is true.
     */
    private val PORTS: List<Int> = listOf(5223, 443)

    /**
     * Guards registrationThread and registrationThreadRef so that only one monitor thread and one
     * worker thread are started at a time.
     */
    private val LOCK = Any()

    /**
     * True while the worker should keep retrying. register() sets it, and the connected and failed
     * callbacks, unregister and a lost network clear it.
     */
    private var registering: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at load time, so the 90 s background window is counted from startup until the app
     * first reaches the foreground.
     */
    private var backgroundTime: AtomicLong = AtomicLong(currentTimeMillis())
    private var inBackground = true
    private var connected = false
    private var connectStartTime: Long = 0
    private var nextConnectTime: Long = 0
    /**
     * Holds the monitor thread. Clearing it ends that thread's loop, because the loop checks `===
     * this` on every pass.
     */
    private var registrationThread: AtomicReference<RegistrationThread> = AtomicReference()
    /**
     * Holds the worker thread that runs registrationWorker. It is null when no worker is running.
     */
    private var registrationThreadRef: AtomicReference<Thread> = AtomicReference()
    /**
     * The result of the last startEngine call. When true, the worker calls reconnect instead of
     * doing a full registration. Only unregister(true) sets it back to false.
     */
    private var registered = false

    private var registrationClient = AppWrapper()
    private var useHttpPort: Boolean? = false
    /**
     * Starts at 1, so the first nextPort() call moves to index 0 and returns 5223.
     */
    private var portIndex = 1

    /**
     * The getter builds a new Runnable on each access, so every Thread gets its own instance.
     */
    private val registrationWorker: Runnable
        get() = Runnable {

            if (DEBUG) {
                Logger.info(TAG, "RS -> Start register process in While")
            }
            while (registering.get()) {
                if (DEBUG) {
                    Logger.info(TAG, "RS -> Start While loop")
                }
                // Without a network the flag is cleared and `continue` goes back to the while
                // check, which then fails, so the worker ends.
                if (!SystemServiceManager.isNetworkConnected()) {
                    registering.set(false)
                    continue
                }
                var sleepTime: Long

                if (registering.get()) {
                    // A nextConnectTime of 0 means no attempt is pending (the callbacks reset it
                    // to 0), so the worker tries at once.
                    if (nextConnectTime == 0L || currentTimeMillis() >= nextConnectTime) {
                        if (connectStartTime == 0L) {
                            connectStartTime = currentTimeMillis()
                        }
                        if (registered) {
                            if (DEBUG) {
                                Logger.info(TAG, "RS -> Reconnect")
                            }
                            registrationClient.reconnect(nextPort())
                        } else {
                            if (DEBUG) {
                                Logger.info(TAG, "RS -> Start connect to server")
                            }
                            startRegistration()
                        }
                        // Sets a 7 s deadline only if no callback cleared registering during the
                        // attempt, so a reset deadline of 0 stays in place.
                        if (registering.get()) setNextConnectTime(currentTimeMillis() + 7000L)
                    }

                    // After an attempt this comes to about 7002 ms. If the deadline is 0 or has
                    // passed, the value is negative or small, so 8000 ms is used instead, for
                    // example 0 − now + 2 < 3000 gives 8000.
                    sleepTime = nextConnectTime - currentTimeMillis() + 2
                    if (sleepTime < 3000) {
                        sleepTime = 8000L
                    }

                    NotificationCenter.postNotification(NotificationId.CONNECTION_STATUS_CHANGED, false)
                    if (DEBUG) {
                        Logger.info(TAG, "RS -> Sleeping $sleepTime sec")
                    }
                    // Woken early by notify() from the connection callbacks
                    synchronized(RegistrationService) {
                        (RegistrationService as java.lang.Object).wait(sleepTime)
                    }
                    if (DEBUG) {
                        Logger.info(TAG, "RS -> Finish sleeping $sleepTime sec")
                    }
                }
            }
            if (DEBUG) {
                Logger.info(TAG, "RS -> Finish while loop in registration Thread")
            }
            // This runs under LOCK because register() checks registrationThreadRef under the same
            // lock. If registering was set again while this worker was leaving its loop,
            // register() saw the old reference and started nothing, so the exiting worker starts a
            // replacement here.
            synchronized(LOCK) {
                registrationThreadRef.set(null)
                if (registering.get()) {
                    registrationThreadRef.set(Thread(registrationWorker))
                    registrationThreadRef.get()?.start()
                }
            }
        }

    /**
     * Reads the credentials and device values from configurationService. It creates a UDID on
     * first use and persists it, so later runs reuse the same one.
     */
    private fun startRegistration() {
        val host = ZangiEngine.getInstance().configurationService.getString("SIP_HOST.com.beint.zangi.core.c.b", "")
        val username = ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        val password = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PrefKeys.DEFAULT_PASSWORD)
        var udid = ZangiEngine.getInstance().configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            ZangiEngine.getInstance().configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }
        val dpi = ZangiEngine.getInstance().configurationService.densityDpi
        val orientation = ZangiEngine.getInstance().configurationService.rotation

        ZangiEngine.getInstance().configurationService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null)


        // Writes the server URL for ApiEndpoint.SERVER before each attempt. The getString on the
        // next line therefore returns that value, and its default is used only if the write did
        // not take effect.
        ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(ApiEndpoint.SERVER.ordinal), true)
        var rtmpHost = ZangiEngine.getInstance().configurationService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(0))
        val pushKey = ZangiEngine.getInstance().configurationService.getBoolean(Constants.JOIN_PUSH, Constants.JOIN_PUSH_DEFAULT)
        val push = ZangiEngine.getInstance().chatDatabase.setLocked(Constants.JOIN_PUSH, pushKey)
        val keyShowOnlineStatus = ZangiEngine.getInstance().configurationService.getBoolean("SHOW_ONLINE_STATUS", true)
        val showOnlineStatus = ZangiEngine.getInstance().chatDatabase.setLocked("SHOW_ONLINE_STATUS", keyShowOnlineStatus)
        // The value returned by startEngine decides whether later worker passes reconnect or
        // register again. Each call also advances the port rotation.
        registered = registrationClient.startEngine(rtmpHost, nextPort(), udid, host, username, password, dpi, orientation, showOnlineStatus, push, inBackground)
    }

    /**
     * Returns true only when the network is up and no registration is already running. With no
     * network it also clears registering and reports the connection as down.
     */
    private fun shouldRegister(): Boolean {
        val isNetworkConnected = SystemServiceManager.isNetworkConnected()
        if (!isNetworkConnected) {
            if (DEBUG) {
                Logger.info(TAG, "RS -> Don't have internet connection")
            }
            registering.set(false)
            NotificationCenter.postNotification(NotificationId.CONNECTION_STATUS_CHANGED, false)
            return false
        }

        return !registering.get()
    }

    /**
     * The foreground flag is passed on to registrationClient.unregister. Only a foreground
     * unregister clears registered and stops ZangiWrapper, so a background unregister leaves the
     * next attempt using reconnect.
     */
    private fun unregister(foreground: Boolean): Boolean {
        if (DEBUG) {
            Logger.info(TAG, "RS -> unregister starting ...")
        }
        // Clearing the reference makes RegistrationThread leave its loop after its current sleep.
        if (registrationThread.get() != null) {
            registrationThread.set(null)
            if (DEBUG) {
                Logger.info(TAG, "RS -> registrationThread destroyed")
            }
        }
        connected = false
        registering.set(false)
        registrationClient.unregister(foreground)
        if (foreground) {
            if (DEBUG) {
                Logger.info(TAG, "RS -> Destroyed all RegistrationService")
            }
            registered = false
            ZangiWrapper.stop()
        }
        // Wakes a worker that is waiting on this object, so it sees registering is false and exits
        // without sleeping out its full time.
        synchronized(this) {
            (RegistrationService as java.lang.Object).notify()
        }
        if (DEBUG) {
            Logger.info(TAG, "RS -> unregister finished")
        }
        return true
    }

    private fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    private fun getLastPacketTime(): Long {
        return ZangiWrapper.getLastPacketTime()
    }

    /**
     * With PORTS = [5223, 443] and portIndex = 1, calls return 5223, 443, 5223, … because an index
     * of 2 resets portIndex to 0.
     */
    private fun nextPort(): Int {
        if (useHttpPort!!) {
            if (DEBUG) {
                Logger.info(TAG, "RS -> port = ABC Port " + 80)
            }
            return 80
        }

        // Rotates through PORTS on every call
        synchronized(this) {
            val index = ++portIndex
            if (index >= PORTS.size) {
                portIndex = 0
            }
            if (DEBUG) {
                Logger.info(TAG, "RS -> port = " + PORTS[portIndex])
            }
            return PORTS[portIndex]
        }
    }

    fun startRegistrationService(): Boolean {
        if (DEBUG) {
            Logger.info(TAG, "RS -> RegistrationService starting...")
        }
        // The check and the start happen together under LOCK, so concurrent calls start at most
        // one monitor thread.
        synchronized(LOCK) {
            if (registrationThread.get() == null) {
                if (DEBUG) {
                    Logger.info(TAG, "RS -> registrationThread start")
                }
                registrationThread.set(RegistrationThread())
                registrationThread.get()!!.start()
            }
        }
        if (DEBUG) {
            Logger.info(TAG, "RS -> RegistrationService started")
        }
        return true
    }

    fun stopRegistrationService(): Boolean {
        if (DEBUG) {
            Logger.info(TAG, "RS -> RegistrationService start stop ...")
        }
        // A full stop: it ends the monitor thread, clears registering and registered, and stops
        // ZangiWrapper.
        unregister(true)
        if (DEBUG) {
            Logger.info(TAG, "RS -> RegistrationService finish stop ...")
        }
        return true
    }

    fun onTcpConnected() {
        if (DEBUG) {
            Logger.info(TAG, "RS -> TCP connected")
        }
        // getConnectTimeout ignores the duration and always returns 7000, so the deadline becomes
        // now + 7 s. The notify makes the worker recompute its sleep from this new deadline.
        val duration = currentTimeMillis() - connectStartTime
        nextConnectTime = currentTimeMillis() + getConnectTimeout(duration)
        synchronized(this) {
            (this as java.lang.Object).notify()
        }
    }

    fun onNetworkChange() {
        if (DEBUG) {
            Logger.info(TAG, "RS -> App wake up from network change")
        }
        // In the background, a network change registers only within 90 s of the last background
        // timer restart. In the foreground it always registers.
        if (inBackground) {
            if (shouldRegisterOnNetworkChange()) {
                if (DEBUG) {
                    Logger.info(TAG, "RS -> Register from network change")
                }
                register()
            } else {
                if (DEBUG) {
                    Logger.info(TAG, "RS -> Not register from network change, current time = " + currentTimeMillis() + " , background time = " + backgroundTime)
                }
            }
        } else {
            register()
        }
    }

    fun onPushWakeUp() {
        if (DEBUG) {
            Logger.info(TAG, "RS -> App wake up from push")
        }
        // A push restarts the 90 s background window before registering, so the monitor thread
        // does not unregister right away.
        restartBackgroundTimer()
        register()
    }

    fun onRegistrationConnected() {
        if (DEBUG) {
            Logger.info(TAG, "RS -> Registration connected")
        }
        connected = true
        NotificationCenter.postNotification(NotificationId.CONNECTION_STATUS_CHANGED, true)
        // Clearing registering ends the worker loop after the notify below. Zeroing the timestamps
        // makes the next registration start a fresh attempt at once.
        registering.set(false)
        connectStartTime = 0
        nextConnectTime = 0
        synchronized(this) {
            (this as java.lang.Object).notify()
        }
    }

    fun onRegistrationFailed() {
        if (DEBUG) {
            Logger.info(TAG, "RS -> Registration faild")
        }
        NotificationCenter.postNotification(NotificationId.CONNECTION_STATUS_CHANGED, false)
        connected = false
        // Ends the current worker the same way a successful connection does. The monitor thread
        // then calls register() again on its next pass while isConnected() is false.
        registering.set(false)
        connectStartTime = 0
        nextConnectTime = 0
        synchronized(this) {
            (this as java.lang.Object).notify()
        }
    }

    fun setInBackground(inBackground: Boolean) {
        // Does nothing unless the state actually changes, so repeated calls neither restart the
        // background timer nor post notifications again.
        if (this.inBackground != inBackground) {
            this.inBackground = inBackground

            if (inBackground) {
                if (DEBUG) {
                    Logger.info(TAG, "RS -> Application went to background")
                }
                restartBackgroundTimer()
                NotificationCenter.postNotification(NotificationId.BECOME_BACKGROUND, null)
            } else {
                if (DEBUG) {
                    Logger.info(TAG, "RS -> Application went to foreground")
                }
                // Zeroing the timer makes shouldRegisterOnNetworkChange false until the next
                // background timer restart. The monitor thread's 90 s check only runs while the
                // app is in the background.
                backgroundTime.set(0L)
                if (!isConnected()) {
                    register()
                }
                NotificationCenter.postNotification(NotificationId.BECOME_FOREGROUND, null)
            }
        }
    }

    fun getBackgroundTime(): AtomicLong {
        return backgroundTime
    }

    fun isInBackground(): Boolean {
        return inBackground
    }

    fun setConnectStartTime(connectStartTime: Long) {
        this.connectStartTime = connectStartTime
    }

    fun getConnectStartTime(): Long {
        return connectStartTime
    }

    fun setNextConnectTime(nextConnectTime: Long) {
        this.nextConnectTime = nextConnectTime
    }

    fun getNextConnectTime(): Long {
        return nextConnectTime
    }

    fun getConnectTimeout(duration: Long): Long {
        if (DEBUG) {
            Logger.info(TAG, "RS -> TCP connection duration = $duration")
        }
        return 7000L
    }

    /**
     * A wrapper value of 0 or less clears the connected flag for good, until
     * onRegistrationConnected sets it again. The result is true only if a packet arrived within
     * the last 120 s and the network is up.
     */
    fun isConnected(): Boolean {
        val wrapperConnected = ZangiWrapper.isConnected()
        if (wrapperConnected <= 0) {
            connected = false
        }
        return connected && getLastPacketTime() > 0 &&
                currentTimeMillis() - getLastPacketTime() < 120000 &&
                SystemServiceManager.isNetworkConnected()
    }

    /** Registered and still hearing from the server. */
    fun isRegistered(): Boolean = isConnected()

    /** The server address the engine was started with (stored by startRegistration). */
    fun getServerIpAddress(): String? =
        ZangiEngine.getInstance().configurationService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null)

    fun getRegistering(): AtomicBoolean {
        return registering
    }

    fun isRegistrationThreadAlive(): Boolean {
        return registrationThread.get() != null
    }

    /**
     * For example, a restart at t and a network change at t + 60 s gives 60000 ≤ 90000, so the
     * method returns true as long as the app is still in the background.
     */
    fun shouldRegisterOnNetworkChange(): Boolean {
        return currentTimeMillis() - backgroundTime.get() <= 90000L && inBackground
    }

    fun register() {
        // Registration is abandoned, and the service fully stopped, when the username is null or
        // empty and the identity email is also empty.
        if ((UserAccount.getUsername() == null || UserAccount.getUsername() == "") && UserAccount.getIdentityEmail() == "") {
            stopRegistrationService()
            return
        }
        if (DEBUG) {
            Logger.info(TAG, "RS -> Start register")
        }
        // When no monitor thread exists, this only starts one and returns. That thread then calls
        // register() again within a second if the connection is down.
        if (!isRegistrationThreadAlive()) {
            if (DEBUG) {
                Logger.info(TAG, "RS -> is not started, starting ...")
            }
            startRegistrationService()
            return
        }
        if (!shouldRegister()) {
            if (DEBUG) {
                Logger.info(TAG, "RS -> Register process already running")
            }
            return
        }
        if (DEBUG) {
            Logger.info(TAG, "RS -> Start register process")
        }
        // The flag is set before the thread check under LOCK, so a worker that is exiting either
        // keeps looping or restarts itself in its final block.
        registering.set(true)
        synchronized(LOCK) {
            if (registrationThreadRef.get() == null) {
                registrationThreadRef.set(Thread(registrationWorker))
                if (DEBUG) {
                    Logger.info(TAG, "RS -> Registration thread state is " + registrationThreadRef.get()?.state + " closing thread")
                }
                registrationThreadRef.get()?.start()
            }
        }
    }

    public fun restartBackgroundTimer() {
        if (DEBUG) {
            Logger.info(TAG, "RS -> Restart background time")
        }
        backgroundTime.set(currentTimeMillis())
    }

    /**
     * The state that decides what may be sent: video frames are held back while the app is in
     * the background.
     */
    object NetworkState {
        @JvmStatic
        fun isVideoBlocked(): Boolean {
            return inBackground
        }
    }

    /**
     * The monitor loop. It runs once per second until unregister or a new start replaces the
     * registrationThread reference.
     */
    class RegistrationThread : Thread() {

        override fun run() {
            super.run()
            while (registrationThread.get() === this) {
                if (!isConnected()) {
                    if (DEBUG) {
                        Logger.info(TAG, "RS -> isConnected -> " + isConnected())
                    }
                    if (DEBUG) {
                        Logger.info(TAG, "RS -> isOnBackground -> " + isInBackground())
                    }
                    NotificationCenter.postNotification(NotificationId.CONNECTION_STATUS_CHANGED, false)
                }

                if (isInBackground()) {
                    val duration = currentTimeMillis() - getBackgroundTime().get()
                    // After 90 s in the background, an active call keeps the connection by
                    // restarting the timer. Otherwise the thread unregisters in background mode,
                    // which also ends this loop.
                    if (duration > 90000L) {
                        val callSessionCount = CallSession.getSessionCount()
                        if (callSessionCount > 0) {
                            if (DEBUG) {
                                Logger.info(TAG, "RS -> has call")
                            }
                            restartBackgroundTimer()
                        } else {
                            if (DEBUG) {
                                Logger.info(TAG, "RS -> BackgroundTask finish")
                            }
                            unregister(false)
                            NotificationCenter.postNotification(NotificationId.BACKGROUND_TASK_FINISH, null)
                        }
                    } else if (!isConnected()) {
                        if (DEBUG) {
                            Logger.info(TAG, "RS -> Trying to register in background")
                        }
                        register()
                    }
                } else if (!isConnected()) {
                    if (DEBUG) {
                        Logger.info(TAG, "RS -> Trying to register")
                    }
                    register()
                }

                // The one-second pause sets how often the connection and the background window are
                // checked.
                Thread.sleep(1000)

            }

            if (DEBUG) {
                Logger.info(TAG, "RS -> Registration thread finish his work")
            }
        }
    }
}
