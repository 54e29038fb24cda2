package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.managers.ISignalingManager
import com.zalrebex.zangi.core.managers.SystemServiceManager

/**
 * The signalling connection as the rest of the app sees it: its state, the switches that keep it
 * up, and the manager that receives its events. The connection itself is run by
 * RegistrationService.
 */
object SignalingService {

    var signalingManager: ISignalingManager? = null

    fun setEventListener(listener: ISignalingManager?) {
        signalingManager = listener
    }

    fun onNetworkChange() {
        RegistrationService.onNetworkChange()
    }

    fun onPushReceived() {
        RegistrationService.onPushWakeUp()
    }

    fun isConnected(): Boolean {
        return RegistrationService.isConnected()
    }

    fun isRegistered(): Boolean {
        return RegistrationService.isConnected()
    }

    fun isLoggedIn(): Boolean {
        return RegistrationService.isConnected()
    }

    fun isNetworkAvailable(): Boolean {
        return SystemServiceManager.isNetworkConnected()
    }

    /**
     * While the app is active the connection is kept and re-made when it drops.
     */
    fun setAutoReconnect(active: Boolean) {
        if (active) {
            RegistrationService.startRegistrationService()
        } else {
            RegistrationService.stopRegistrationService()
        }
    }

    /**
     * A new account is stored: a connection made under the previous identity is dropped, and the
     * engine registers again with the new credentials.
     */
    fun onLogin() {
        RegistrationService.stopRegistrationService()
        RegistrationService.register()
    }

    fun setKeepAlive(active: Boolean) {
        RegistrationService.setInBackground(!active)
    }

    /**
     * A call that cannot go out at once first waits one connect attempt for the connection, then
     * two more before it gives up.
     */
    fun hasFirstCheckPhase(): Boolean {
        return true
    }

    fun getFirstCheckPhaseDuration(): Long {
        return RegistrationService.getConnectTimeout(0)
    }

    fun getSecondCheckPhaseDuration(): Long {
        return 2 * RegistrationService.getConnectTimeout(0)
    }
}
