/*
 * Merges group-call notifications for lifecycle, connection, members, speaking, volume and mute
 * with the InCallListener callbacks into one listener type. Every member here has a body, so an
 * implementing class or object expression compiles without overriding anything and can handle only
 * the events it uses.
 */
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
     * chatMember may be null, as may the message in onMessage, so overrides must handle a missing
     * value.
     */
    fun onMemberChanged(chatMember: ChatMember?) {
    }

    fun onRefresh() {
    }


    fun onSpeakingChanged(userNum: Int) {
    }

    /**
     * Unlike the events around it, this overrides an InCallListener member, so code holding only
     * an InCallListener reference can also call it.
     */
    override fun onMuteToggled() {
    }

    fun onVolumeChanged(value: Int) {
    }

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

    // The in-call events, empty by default as well.
    override fun onMemberClicked(position: Int) {}
    override fun onMemberMuteRequested(position: Int) {}
    override fun onVideoRequested(position: Int) {}
    override fun onMemberLeft(mode: String) {}
    override fun onSpeakerClicked() {}
    override fun onAddMemberClicked() {}
    override fun onHangUp() {}
    override fun onBackPressed() {}
    override fun onVideoToggled() {}
    override fun onHoldToggled() {}
    override fun onKeypadShown() {}
    override fun onReconnecting() {}
    override fun onSpeakerToggled() {}
    override fun onNameChanged(name: String) {}
    override fun onNumberChanged(number: String?) {}
    override fun onMemberAdded(member: ChatMember?) {}
    override fun onMemberRemoved(position: Int) {}
    override fun onConferenceReady() {}
    override fun onMemberMuteChanged(position: Int, mode: String) {}
    override fun onCallStarted() {}
    override fun onCallEnded() {}
}
