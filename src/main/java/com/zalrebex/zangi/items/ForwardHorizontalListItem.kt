/*
 * Builds a fixed-width cell in code, then binds it to a ForwardItemInfo each time it is reused.
 * Binding takes the name and avatar from the contact first, then from the conversation, and
 * otherwise shows plain text. The listener is held weakly and the position is stored at bind time,
 * so setDelegate and configureItem both have to run before a tap reports a useful index.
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
import java.lang.ref.WeakReference

/**
 * A chosen forward target in the horizontal strip: avatar over a one-line name. A tap asks the
 * listener to remove it.
 */
class ForwardHorizontalListItem(context: Context) : LinearLayout(context) {
    private val avatarImageView = AvatarImageView(context)
    private val nameTextView = TextView(context)
    /**
     * Held weakly, so the cell does not keep the listener alive; when it is unset or collected, a
     * tap does nothing.
     */
    private var delegate: WeakReference<ForwardHorizontalListener>? = null
    /**
     * Set by configureItem on each bind and 0 before the first bind.
     */
    private var position = 0

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(6.dipToPxInt(), 6.dipToPxInt(), 6.dipToPxInt(), 6.dipToPxInt())
        // The 72dp width with 6dp padding on each side leaves 60dp of content width, which fits
        // the 48dp avatar with room for the name.
        layoutParams = LayoutParams(72.dipToPxInt(), LayoutParams.WRAP_CONTENT)

        avatarImageView.avatarSizeType = AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView, LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))

        nameTextView.maxLines = 1
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.gravity = Gravity.CENTER_HORIZONTAL
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        addView(nameTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Position is read when the tap happens, not when the listener is made, so a recycled cell
        // reports its latest index.
        setOnClickListener { delegate?.get()?.onItemClick(position) }
    }

    fun setDelegate(delegate: WeakReference<ForwardHorizontalListener>?) {
        this.delegate = delegate
    }

    /**
     * A contact wins even when a conversation is also set; with neither, only the name text is
     * set.
     */
    fun configureItem(info: ForwardItemInfo, position: Int) {
        this.position = position
        val contact = info.contact
        val conversation = info.conversation
        if (contact != null) {
            nameTextView.text = contact.getName()
            // The contact's avatar is keyed by its first number and is loaded with the group flag
            // false; the key is null when the contact has no number.
            avatarImageView.loadAvatar(contact.getFirstContactNumber()?.number, false)
        } else if (conversation != null) {
            // With no display name, the raw conversation jid is shown as the name.
            nameTextView.text = conversation.displayName ?: conversation.conversationJid
            avatarImageView.loadAvatar(conversation.conversationJid, conversation.isGroup)
        } else {
            nameTextView.text = info.text
        }
    }

    interface ForwardHorizontalListener {
        fun onItemClick(position: Int)
    }
}
