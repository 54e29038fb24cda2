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
     * from is the member who holds or resumes the call.
     */
    fun changeHold(from: String?, hold: Boolean)
}
