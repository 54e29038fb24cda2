/*
 * A channel settings screen built on MembersFragment. onCreateView keeps the base class's
 * RoomMembersView. onViewCreated then gets a RoomMembersViewModel scoped to this fragment,
 * registers the fragment as its AdapterListener and initializes it with the stored mode. The view
 * model returns a ChannelMembersAdapter through bindAdapter, which puts it on the kept view's
 * list, and search text goes to the view model for filtering. setMode has to be called before the
 * view is created, or initialize receives null, and the optional close listener is notified on
 * each stop.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.groupchat.adapter.ChannelMembersAdapter
import com.zalrebex.zangi.iGospel.components.AdapterListener
import com.zalrebex.zangi.iGospel.components.RoomMembersViewModel
import com.zalrebex.zangi.screens.sms.groupchat.MembersFragment
import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersView

class ChannelSettingsFragment : MembersFragment(), AdapterListener {

    private lateinit var rootView: RoomMembersView
    private var closeListener: CloseCallback? = null
    private lateinit var viewModel: RoomMembersViewModel
    private var mode: ChannelMembersFragment.MembersScreenType? = null

    fun setCloseListener(closeListener: CloseCallback?) {
        this.closeListener = closeListener
    }

    fun setMode(mode: ChannelMembersFragment.MembersScreenType?) {
        this.mode = mode
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // This must be set here, before onViewCreated starts the view model, because bindAdapter
        // writes to this lateinit field.
        rootView = super.membersView
        toolbar.setTitle(context?.getString(R.string.channel_settings))
        return v
    }

    override fun onStop() {
        super.onStop()
        closeListener?.onFragmentStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProviders.of(this).get(RoomMembersViewModel::class.java)
        viewModel.setAdapterListener(this)
        viewModel.initialize(context, mode)
    }

    override fun bindAdapter(adapter: ChannelMembersAdapter) {
        rootView.recyclerView.adapter = adapter
    }

    override fun onSearchTextChanged(query: String?) {
        viewModel.filterMembers(query)
    }

}
