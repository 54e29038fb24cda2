/*
 * Handles a tap in a mute-options dialog: the tapped index picks a ChatMuteState, whose mute type
 * either clears the conversation's history or updates its mute setting.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.content.DialogInterface
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.mute.MuteItem.MuteType
import com.zalrebex.zangi.items.ChatMuteState

internal class MuteOptionClickListener(
    private val list: ArrayList<ChatMuteState>,
    private val conversation: Conversation
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which must index the same list the dialog shows; items without a muteStatus are ignored.
        val item = list[which]
        val muteStatus = item.muteStatus ?: return

        when (muteStatus.ordinal + 1) {
            MuteType.CLEAR_HISTORY.ordinal + 1 -> ZangiEngine.getInstance().chatService.clearHistory(conversation)
            else -> ZangiEngine.getInstance().muteService.updateMute(conversation, muteStatus)
        }
    }
}
