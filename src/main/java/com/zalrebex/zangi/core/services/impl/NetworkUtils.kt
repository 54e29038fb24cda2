package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.managers.SystemServiceManager

/**
 * The device's network state, as the services that talk to the server need it.
 */
object NetworkUtils {

    val isOffline: Boolean
        get() = !SystemServiceManager.isNetworkConnected()

    object ConnectivityChecker {

        @JvmStatic
        fun isConnected(): Boolean {
            return SystemServiceManager.isNetworkConnected()
        }

        @JvmStatic
        fun isAvailable(): Boolean {
            return SystemServiceManager.isNetworkConnected()
        }

        @JvmStatic
        fun isInBackground(): Boolean {
            return RegistrationService.isInBackground()
        }

        /**
         * Changes of the address book go to the server only while there is a network.
         */
        @JvmStatic
        fun isNetworkChangeAllowed(): Boolean {
            return SystemServiceManager.isNetworkConnected()
        }
    }
}
