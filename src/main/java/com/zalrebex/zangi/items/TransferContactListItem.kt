/*
 * Builds the row in code and binds it from a ForwardItemInfo, picking the name and the avatar key
 * through chained fallbacks. The delegate is held strongly. Position is nullable, so a tap before
 * the first configureItem reports null.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.ForwardItemInfo

/**
 * A contact row of the balance-transfer list: avatar and name. A tap reports the row's position
 * to the delegate.
 */
class TransferContactListItem(context: Context) : LinearLayout(context) {
    private val avatarImageView = AvatarImageView(context)
    /**
     * Public, so callers can reach the name view directly.
     */
    val name = TextView(context)
    private var delegate: Delegate? = null
    private var position: Int? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = 56.dipToPxInt()
        setPadding(16.dipToPxInt(), 0, 16.dipToPxInt(), 0)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        avatarImageView.avatarSizeType = AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView, LayoutParams(40.dipToPxInt(), 40.dipToPxInt()))

        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        name.setPadding(12.dipToPxInt(), 0, 0, 0)
        addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        setOnClickListener { delegate?.onItemSelected(position) }
    }

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    fun configureItem(info: ForwardItemInfo, position: Int) {
        this.position = position
        val contact = info.contact
        // Order is contact name, then conversation display name, then info.text. For example, a
        // conversation with no display name shows info.text, not its jid.
        name.text = contact?.getName() ?: info.conversation?.displayName ?: info.text
        // Key is the contact's first number, else the conversation jid. The group flag is false in
        // every case.
        avatarImageView.loadAvatar(contact?.getFirstContactNumber()?.number ?: info.conversation?.conversationJid, false)
    }

    interface Delegate {
        fun onItemSelected(position: Int?)
    }
}
