package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.core.model.sms.ChatMember

/**
 * Call events keyed by member jid; only a remote hang-up may come without one.
 */
interface CallEventsListener {
    fun onCallEndedRemote()
    fun onRemoteHangup(jid: String?)
    fun onPeerJoined(jid: String)
    fun changeHold(jid: String, hold: Boolean)
    fun onCallStateChanged(jid: String, state: ChatMember.CallState)
    fun changeMute(jid: String, mode: String)
    fun onDataReceived(memberIds: ByteArray)
}
