/*
 * Builds one picker row in code: a 48 dp avatar, a single-line name taking the free width, and a
 * check box at the end. configure fills the row from a ChatMember and its selection state each
 * time it is bound. getCheckBox exposes the box so a caller can change it.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.widget.CustomCheckBox

/**
 * A group member row of the call member picker: avatar, name and a check box.
 */
class GroupMemberItemView(context: Context) : LinearLayout(context) {

    private val avatar = AvatarImageView(context)
    private val nameView = TextView(context)
    private val checkBox = CustomCheckBox(context)

    init {
        // RecyclerView parameters are set here because the adapter creates the row without a
        // parent: full width, height of the content.
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(16.dipToPxInt(), 8.dipToPxInt(), 16.dipToPxInt(), 8.dipToPxInt())
        addView(avatar, LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))
        nameView.textSize = 16f
        nameView.setSingleLine()
        nameView.ellipsize = TextUtils.TruncateAt.END
        nameView.setPadding(16.dipToPxInt(), 0, 16.dipToPxInt(), 0)
        // Zero width with weight 1 lets a long name be cut with an ellipsis instead of pushing the
        // check box off the row.
        addView(nameView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(checkBox)
    }

    fun configure(member: ChatMember, checked: Boolean) {
        nameView.text = member.displayName
        // The avatar is looked up by the member's number.
        avatar.loadAvatar(member.number)
        // Set on every bind, so a reused row never keeps the previous member's mark.
        checkBox.isCheked = checked
    }

    fun getCheckBox(): CustomCheckBox = checkBox
}
