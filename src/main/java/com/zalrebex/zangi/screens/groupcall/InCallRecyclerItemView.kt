/*
 * Builds one fixed-size cell of the in-call grid, centring an AvatarAndNameImage whose avatar is
 * half the cell's shorter side. configItem fills the cell from a ChatMember on each bind and sets
 * the status line. setHold replaces that line with the on-hold text; clearing hold rebuilds it
 * from the state saved by setLastState. The click listener is reached through a weak reference and
 * gets the position given at bind time.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.sms.ChatMember
import java.lang.ref.WeakReference

/**
 * One member of a group call in the in-call grid: avatar, name and call state. A tap on the cell
 * is handed to the listener with the cell's position.
 */
class InCallRecyclerItemView(context: Context, width: Int, height: Int) : FrameLayout(context) {

    /**
     * A 540 by 780 pixel cell gets a 270 pixel avatar.
     */
    private val avatarAndName = AvatarAndNameImage(context, minOf(width, height) / 2)
    /**
     * Kept so the status line can be rebuilt when hold is cleared.
     */
    private var lastState: ChatMember.CallState? = null
    private var hold = false

    init {
        layoutParams = RecyclerView.LayoutParams(width, height)
        addView(avatarAndName, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun configItem(count: Int, position: Int, member: ChatMember, listener: WeakReference<InCallListener>?) {
        avatarAndName.setName(member.displayName)
        avatarAndName.avatar.loadAvatar(member.number)
        setLastState(member.callState)
        avatarAndName.setCallingText(callingText(member.callState))
        // Reads as position out of count; the second of five cells gets "2/5".
        contentDescription = "${position + 1}/$count"
        // The position is captured at bind time, so a tap reports that value until the cell is
        // bound again.
        setOnClickListener { listener?.get()?.onMemberClicked(position) }
    }

    /**
     * Hold wins over any state. IN_CALL shows an empty line, RINGING the ringing text, and null or
     * any other state the calling text.
     */
    private fun callingText(state: ChatMember.CallState?): String = when {
        hold -> context.getString(R.string.call_on_hold)
        state == ChatMember.CallState.RINGING -> context.getString(R.string.ringing_txt)
        state == ChatMember.CallState.IN_CALL -> ""
        else -> context.getString(R.string.calling)
    }

    fun getAvatarAndName(): AvatarAndNameImage = avatarAndName

    fun setLastState(state: ChatMember.CallState?) {
        lastState = state
    }

    fun isHold(): Boolean = hold

    /** Leaving hold shows the last call state again. */
    fun setHold(hold: Boolean) {
        this.hold = hold
        avatarAndName.setCallingText(callingText(lastState))
    }
}
