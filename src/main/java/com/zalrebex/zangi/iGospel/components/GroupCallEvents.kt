package com.zalrebex.zangi.iGospel.components

import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.screens.groupcall.InCallListener

// Every event has an empty default, so listeners override only what they need.
interface GroupCallEvents : InCallListener {
    fun onCountChanged(count: Int) {
    }

    fun onStart() {
    }

    fun onStop() {
    }

    fun onConnected() {
    }

    fun onDisconnected() {
    }


    fun onStateChanged(state: Int) {
    }

    /**
     * chatMember may be null, so implementations must handle a missing member.
     */
    fun onMemberChanged(chatMember: ChatMember?) {
    }

    fun onRefresh() {
    }


    fun onSpeakingChanged(userNum: Int) {
    }

    override fun onMuteToggled() {
    }

    fun onVolumeChanged(value: Int) {
    }

    /**
     * Also receives every InCallListener member.
     */
    fun onMuteStateChanged(state: Int, mute: String) {
    }

    fun onMuteChanged(mute: String) {
    }

    fun onReset() {
    }

    fun onMessage(message: String?) {
    }

    fun onJoin() {
    }

    fun onLeave() {
    }

    fun onClose() {
    }
}
