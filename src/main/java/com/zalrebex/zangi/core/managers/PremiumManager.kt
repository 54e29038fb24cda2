package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.services.impl.PreferencesService

/**
 * Whether the user holds the premium subscription. It is set only by a completed purchase and is
 * kept in the settings.
 */
object PremiumManager {
    private const val PREMIUM_KEY = "com.zalrebex.elloapp.IS_PREMIUM"

    /**
     * Without premium, a file sent in a chat may be at most this large: 100 MB.
     */
    private const val NO_SUBSCRIBED_TRANSFER_MAX_SIZE = 100L * 1024 * 1024

    fun isPremium(): Boolean {
        return PreferencesService.getInstance().getBoolean(PREMIUM_KEY, false)
    }

    fun setPremium(premium: Boolean) {
        PreferencesService.getInstance().putBoolean(PREMIUM_KEY, premium)
    }

    fun getNoSubscribedTransferMaxSize(): Long {
        return NO_SUBSCRIBED_TRANSFER_MAX_SIZE
    }
}
