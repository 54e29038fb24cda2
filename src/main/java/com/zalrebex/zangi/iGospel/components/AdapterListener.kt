/*
 * Receives the members adapter from the view model once it is created.
 */
package com.zalrebex.zangi.iGospel.components

import com.zalrebex.zangi.groupchat.adapter.ChannelMembersAdapter

interface AdapterListener {
    fun bindAdapter(adapter: ChannelMembersAdapter)
}
