package com.zalrebex.zangi.core.interfaces

import com.zalrebex.zangi.core.api.BadgeManager

/**
 * The missed-call badge of the recent tab; the count itself is kept by BadgeManager.
 */
object RecentBadgeManager {

    @JvmStatic
    fun setMissedCallsCount(count: Int) {
        BadgeManager.setBadgeCount(count)
    }
}
