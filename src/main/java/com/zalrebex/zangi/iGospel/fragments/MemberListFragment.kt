/*
 * A channel members list whose screen type comes from the integer argument "screenType". A value
 * of 1 selects SUBSCRIBERS, 2 selects BLACK, and anything else selects ADMINS.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class MemberListFragment : ChannelMembersFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key gives the default 0 and missing arguments give null, so both fall through
        // to ADMINS.
        val type = arguments?.getInt("screenType", 0)
        when {
            type == 1 -> super.setScreenType(MembersScreenType.SUBSCRIBERS)
            type == 2 -> super.setScreenType(MembersScreenType.BLACK)
            else -> super.setScreenType(MembersScreenType.ADMINS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns the base view unchanged, so unlike BlackListFragment this class sets no toolbar
        // title.
        val v = super.onCreateView(inflater, container, savedInstanceState)
        return v
    }

}
