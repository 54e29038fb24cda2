/*
 * Declares the callbacks that the group-call adapters and item views use to report user actions
 * and call changes. Implementers must define every abstract method, while the trailing call-state
 * and keypad hooks default to doing nothing. The adapters shown hold implementers through a
 * WeakReference, so events are dropped once it is cleared.
 */
package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.core.model.sms.ChatMember

interface InCallListener {
    fun onMemberClicked(position: Int)
    fun onMemberMuteRequested(position: Int)
    fun onVideoRequested(position: Int)
    fun onMemberLeft(mode: String)
    fun onSpeakerClicked()
    fun onMuteToggled()
    fun onAddMemberClicked()
    fun onHangUp()
    fun onBackPressed()
    fun onVideoToggled()
    fun onHoldToggled()
    fun onKeypadShown()
    fun onReconnecting()
    fun onSpeakerToggled()
    fun onNameChanged(name: String)
    fun onNumberChanged(number: String?)
    fun onMemberAdded(member: ChatMember?)
    fun onMemberRemoved(position: Int)
    fun onConferenceReady()
    fun onMemberMuteChanged(position: Int, mode: String)
    fun onCallStarted()
    fun onCallEnded()

    // Call-state and keypad events that only some listeners act on; empty by default.
    fun onCallConnected() {}
    fun onCallHeld() {}
    fun onCallMuted() {}
    fun onCallUnmuted() {}
    fun onKeypadHidden() {}
    fun onCallReset() {}
    fun onCallError() {}

}
