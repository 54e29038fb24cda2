/*
 * Shows two ViewPager tabs of group and channel history, with page 0 fed by the subscribed list
 * and page 1 by the owned list from a shared ViewModel. onCreate builds the view, attaches the
 * activity to the ViewModel and creates the adapters, and only then does initView wire them to the
 * pages. Each onStart re-registers observers on both LiveData streams and asks the ViewModel to
 * refresh. Each emission hides that page's progress layout and then shows an error toast, shows
 * the empty-state layout, or refreshes the adapter.
 */
package com.zalrebex.zangi

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.groupAndChannelHistory.GroupAndChannelHistoryActivityView
import com.zalrebex.zangi.groupAndChannelHistory.GroupAndChannelHistoryItem
import com.zalrebex.zangi.groupAndChannelHistory.GroupAndChannelHistoryViewModel
import com.zalrebex.zangi.groupAndChannelHistory.GroupAndChannelsHistoryViewPagerItem
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

class GroupAndChannelHistoryActivity : AppModeNotifierActivity() {

    private lateinit var activityView: GroupAndChannelHistoryActivityView
    private lateinit var viewModel: GroupAndChannelHistoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityView = GroupAndChannelHistoryActivityView(this)
        setContentView(activityView)
        viewModel = ViewModelProviders.of(this).get(GroupAndChannelHistoryViewModel::class.java)
        viewModel.attachActivity(this)
        // Must run before initView, which reads pagerAdapter, subscribedAdapter and ownerAdapter
        // from the ViewModel.
        viewModel.initAdapters()
        initView()
    }

    private fun initView() {
        activityView.backButton.setOnClickListener {
            onBackPressed()
        }
        // The pages are handed to the pager adapter before it is set on the ViewPager, so the
        // adapter already holds them when it is attached.
        viewModel.pagerAdapter?.setPages(activityView.pagesList)
        activityView.viewPager.adapter = viewModel.pagerAdapter
        (activityView.pagesList[0] as GroupAndChannelsHistoryViewPagerItem).recyclerView.adapter = viewModel.subscribedAdapter
        (activityView.pagesList[1] as GroupAndChannelsHistoryViewPagerItem).recyclerView.adapter = viewModel.ownerAdapter
    }

    override fun onStart() {
        super.onStart()
        // Earlier observers are removed first because onStart runs on every return to the
        // foreground and would otherwise add a duplicate observer each time.
        viewModel.subscribedLiveData.removeObservers(this)
        viewModel.subscribedLiveData.observe(this, object : Observer<List<GroupAndChannelHistoryItem>?> {
            override fun onChanged(t: List<GroupAndChannelHistoryItem>?) {
                activityView.pag1.progressLayout.visibility = View.GONE
                // A null list marks a failed load: the toast appears only if this tab is the one
                // showing, and the empty-state layout stays hidden.
                if (t == null) {
                    if (activityView.viewPager.currentItem == 0) {
                        Toast.makeText(this@GroupAndChannelHistoryActivity, R.string.not_connected_server_error, Toast.LENGTH_SHORT).show()
                    }
                    activityView.pag1.noDataLayout.visibility = View.GONE
                } else {
                    if (t.isEmpty()) {
                        activityView.pag1.noDataLayout.visibility = View.VISIBLE
                    } else {
                        activityView.pag1.noDataLayout.visibility = View.GONE
                        // The emitted list is not passed to the adapter here; the adapter is only
                        // told to rebind.
                        activityView.pag1.recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            }
        })

        viewModel.ownerLiveData.removeObservers(this)
        viewModel.ownerLiveData.observe(this, object : Observer<List<GroupAndChannelHistoryItem>?> {
            override fun onChanged(t: List<GroupAndChannelHistoryItem>?) {
                activityView.pag2.progressLayout.visibility = View.GONE
                if (t == null) {
                    if (activityView.viewPager.currentItem == 1) {
                        Toast.makeText(this@GroupAndChannelHistoryActivity, R.string.not_connected_server_error, Toast.LENGTH_SHORT).show()
                    }
                    activityView.pag2.noDataLayout.visibility = View.GONE
                } else {
                    if (t.isEmpty()) {
                        activityView.pag2.noDataLayout.visibility = View.VISIBLE
                    } else {
                        activityView.pag2.noDataLayout.visibility = View.GONE
                        activityView.pag2.recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            }
        })

        // Called after both observers are registered, so they are in place before new results are
        // posted.
        viewModel.refresh()
    }
}
