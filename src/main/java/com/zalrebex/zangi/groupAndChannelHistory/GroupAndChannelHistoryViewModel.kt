/*
 * Holds two lists of history rows and the adapters that show them. The subscribed list is loaded
 * with type "0" and the owner list with type "1". refresh starts one background thread per list.
 * Each thread calls HttpServiceImpl.getRooms, builds rows with header entries and posts the result
 * to the main handler, which sets the LiveData and the adapter's items. Each task captures the
 * adapter reference that exists when it starts, so initAdapters should run before refresh. If the
 * adapter is still null then, only the LiveData gets the result.
 */
package com.zalrebex.zangi.groupAndChannelHistory

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.groupAndChannelHistory.GroupAndChannelHistoryRecyclerAdapterItem.ItemType
import java.util.Collections

class GroupAndChannelHistoryViewModel : ViewModel(){
    var subscribedAdapter: GroupAndChannelHistoryAdapter? = null
        private set
    var ownerAdapter: GroupAndChannelHistoryAdapter? = null
        private set
    var pagerAdapter: GroupAndChannelPagerAdapter? = null
        private set

    val subscribedLiveData = MutableLiveData<List<GroupAndChannelHistoryItem>?>()
    val ownerLiveData = MutableLiveData<List<GroupAndChannelHistoryItem>?>()

    /**
     * Each adapter is created only once, so repeated calls keep the existing adapters. A new
     * adapter is seeded with whatever list its LiveData already holds.
     */
    fun initAdapters() {
        if (subscribedAdapter == null) {
            subscribedAdapter = GroupAndChannelHistoryAdapter()
            subscribedAdapter!!.items = subscribedLiveData.value
        }
        if (ownerAdapter == null) {
            ownerAdapter = GroupAndChannelHistoryAdapter()
            ownerAdapter!!.items = ownerLiveData.value
        }
    }

    fun attachActivity(context: Context) {
        // Each call builds a new pager adapter with no pages; pages must be assigned to it
        // separately.
        pagerAdapter = GroupAndChannelPagerAdapter(context)
    }

    fun refresh() {
        // The two requests run on separate threads and can finish in either order. Each one writes
        // only its own LiveData and adapter.
        loadChannels("0", subscribedAdapter, subscribedLiveData)
        loadChannels("1", ownerAdapter, ownerLiveData)
    }

    private fun loadChannels(channelType: String, adapter: GroupAndChannelHistoryAdapter?, liveData: MutableLiveData<List<GroupAndChannelHistoryItem>?>) {
        Thread(ChannelsLoadTask(channelType, liveData, adapter)).start()
    }

    private class ChannelsLoadTask(private val channelType: String, private val liveData: MutableLiveData<List<GroupAndChannelHistoryItem>?>, private val adapter: GroupAndChannelHistoryAdapter?) : Runnable {
        override fun run() {
            val httpService = HttpServiceImpl.getInstance()
            val channelsResult = httpService.getRooms(channelType)
            val info = channelsResult.getBody()
            if (channelsResult.isOk && info != null) {
                val items = ArrayList<GroupAndChannelHistoryItem>()
                if (!info.channels.isNullOrEmpty()) {
                    for (channelInfo in info.channels!!) {
                        // `?.isEmpty() != true` keeps rows whose subject is null or non-empty.
                        // Only an empty-string subject is dropped. Group rows further down are not
                        // filtered this way.
                        if (channelInfo.subject?.isEmpty() != true) {
                            val type = if (channelInfo.paid == true) ItemType.ITEM_CHANNEL_PAID else ItemType.ITEM_CHANNEL
                            val item = GroupAndChannelHistoryItem(type, channelInfo.subject, channelInfo.roomName)
                            items.add(item)
                        }
                    }
                    // paid channels go first
                    if (items.size > 1) {
                        // The comparator maps paid rows to false and all others to true, and false
                        // sorts before true. Collections.sort is stable, so each part keeps the
                        // server's order.
                        Collections.sort(items, ItemTypeComparator())
                    }
                    // The channel header is added whenever the server sent a non-empty channel
                    // list, even if every subject was filtered out.
                    items.add(0, GroupAndChannelHistoryItem(ItemType.TITLE_CHANNEL, MainApplication.getContext().getString(R.string.channels), null))
                }
                // index marks where the group rows start. For example, a header plus 3 channels
                // gives index 4: groups are appended from 4, then the group header is inserted at
                // 4, which shifts the groups to 5 onward.
                var index = items.size
                if (!info.groups.isNullOrEmpty()) {
                    for (groupInfo in info.groups!!) {
                        val item = GroupAndChannelHistoryItem(ItemType.ITEM_GROUP, groupInfo.subject, groupInfo.roomName)
                        items.add(item)
                    }
                    items.add(index, GroupAndChannelHistoryItem(ItemType.TITLE_GROUP, MainApplication.getContext().getString(R.string.groups), null))
                }
                // setValue must run on the main thread, hence the post. The adapter gets the same
                // list, but no notify call is made here.
                MainApplication.getHandler().post {
                    liveData.setValue(items)
                    adapter?.items = liveData.value
                }
            } else {
                // A failed request or a missing body sets the LiveData to null rather than to an
                // empty list, and the adapter is left unchanged.
                MainApplication.getHandler().post { liveData.setValue(null) }
            }
        }

        private class ItemTypeComparator<T> : Comparator<T> {
            override fun compare(a: T, b: T): Int {
                // Both arguments are cast to GroupAndChannelHistoryItem, so any other element type
                // throws ClassCastException.
                return compareValues((a as GroupAndChannelHistoryItem).type != ItemType.ITEM_CHANNEL_PAID, (b as GroupAndChannelHistoryItem).type != ItemType.ITEM_CHANNEL_PAID)
            }
        }


    }
}
