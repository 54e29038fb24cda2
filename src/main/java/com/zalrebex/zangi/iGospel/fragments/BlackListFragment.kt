/*
 * Shows the channel members list limited to the blacklist. It sets the BLACK screen type in
 * onCreate, before the base class builds its view. Once the base view exists, it titles the
 * toolbar with the black-list string.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.elloapp.R

class BlackListFragment: ChannelMembersFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setScreenType(MembersScreenType.BLACK)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        toolbar.setTitle(context?.getString(R.string.ig_black_list_text))
        return v
    }
}
