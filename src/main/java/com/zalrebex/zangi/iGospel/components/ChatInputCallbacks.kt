package com.zalrebex.zangi.iGospel.components

import com.zalrebex.zangi.groupchat.adapter.ChannelMembersAdapter
import com.zalrebex.zangi.screens.groupcall.HorizontalMembersAdapter

/**
 * Every member is abstract, so an implementer must provide all thirteen, including getInputText.
 */
interface ChatInputCallbacks {
    fun setVisibilityState(state: Int)
    fun setInputType(state: Int)
    fun setHintText(text: String)
    fun setTextColor(color: Int)
    fun setOrientation(orientation: Int)
    fun setSelection(size: Int)
    fun clearInput()
    fun setMaxLines(lines: Int)
    fun submit()
    fun getInputText(): String?
    fun setTitle(title: String)
    fun attachMedia(args: HorizontalMembersAdapter?)
    fun attachMedia(args: ChannelMembersAdapter?)
}
