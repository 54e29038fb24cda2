package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.sms.ChatMember

/**
 * Callbacks for conference call UI changes.
 */
interface ConferenceCallUiListener {
    fun updateCallStatus(callId: String, status: ChatMember.CallState)
    fun callLeave(callId: String)
    fun inCallMembersChange()
    fun callEnd()
    fun callDecline(callId: String)
    fun changeMute(callId: String, status: String?)
    /**
     * Unlike the others, callId here may be null.
     */
    fun changeHold(callId: String?, hold: Boolean)
}
