/*
 * Declares what a chat input host must implement: setters that take ints or strings, clearing,
 * submitting, reading the text, setting a title and attaching an adapter; because attachMedia has
 * two overloads, a bare null argument is ambiguous, so callers must give the null a type.
 */
package com.zalrebex.zangi.iGospel.components

import com.zalrebex.zangi.groupchat.adapter.ChannelMembersAdapter
import com.zalrebex.zangi.screens.groupcall.HorizontalMembersAdapter

interface ChatInputCallbacks {
    fun setVisibilityState(visibility: Int)
    fun setInputType(visibility: Int)
    fun setHintText(text: String)
    fun setTextColor(visibility: Int)
    fun setOrientation(orientation: Int)
    fun setSelection(visibility: Int)
    fun clearInput()
    fun setMaxLines(maxLines: Int)
    fun submit()
    fun getInputText(): String?
    fun setTitle(text: String)
    fun attachMedia(adapter: HorizontalMembersAdapter?)
    fun attachMedia(adapter: ChannelMembersAdapter?)
}
