package com.zalrebex.zangi.screens.recent

import com.zalrebex.zangi.core.model.recent.GroupedRecentCall

/**
 * The recents screen as seen by ScreenTabRecent.RecentListLoader: whether it is still alive, how to
 * filter the loaded list, and where the result goes.
 */
interface RecentListCallback {
    fun isFragmentDestroyed(): Boolean

    fun isFragmentDetached(): Boolean

    fun hideProgress()

    fun filterRecents(all: List<GroupedRecentCall>, searchText: String?, cancelled: Boolean): List<GroupedRecentCall>

    fun onRecentsLoaded(recentGroups: List<GroupedRecentCall>, searchText: String?)

    fun onLoadingChanged(isRefresh: Boolean)
}
