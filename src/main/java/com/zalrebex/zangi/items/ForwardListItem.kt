/*
 * Builds one forward-list row in code and always adds all three children, then hides the ones its
 * fixed type does not use. configureItem rebinds the row to a ForwardItemInfo on each reuse. The
 * check state lives only in the CheckBox. A tap toggles it before the delegate is called, so the
 * delegate reads the new state from the item it receives.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.zalrebex.zangi.utils.ForwardItemInfo.ForwardItemType
import java.lang.ref.WeakReference

/**
 * A row of the forward list. Its type is fixed at creation: a title row shows only text, the
 * "create contact" row an icon and text, and contact, favorite, chat and personal rows an avatar,
 * the name and a check mark. A tap goes to the delegate with the bound position.
 */
class ForwardListItem(context: Context, val type: ForwardItemType) : LinearLayout(context) {
    /**
     * Held weakly; when it is unset or collected, a tap still toggles the check but no one is
     * told.
     */
    var delegate: WeakReference<ForwardListListener>? = null
    private val avatarImageView = AvatarImageView(context)
    private val nameTextView = TextView(context)
    private val checkBox = CheckBox(context)
    /**
     * Index stored by configureItem and read when the tap happens.
     */
    private var position = 0

    /**
     * Backed by the CheckBox with no separate field, so taps and configureItem both change the
     * mark through this property.
     */
    var isChecked: Boolean
        get() = checkBox.isChecked
        set(value) {
            checkBox.isChecked = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(16.dipToPxInt(), 0, 16.dipToPxInt(), 0)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        avatarImageView.avatarSizeType = AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView, LayoutParams(40.dipToPxInt(), 40.dipToPxInt()))

        nameTextView.maxLines = 1
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        nameTextView.setPadding(12.dipToPxInt(), 0, 12.dipToPxInt(), 0)
        // Zero width with weight 1 gives the name the space between the avatar and the check box,
        // so a long name is ellipsized instead of pushing the box out of the row.
        addView(nameTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        // The box takes no taps or focus itself; taps go to the row's listener, and the box only
        // shows the state.
        checkBox.isClickable = false
        checkBox.isFocusable = false
        addView(checkBox)

        // Type is fixed per row, so this runs once. configureItem branches on the same value, so a
        // row is only ever bound as its own type.
        when (type) {
            ForwardItemType.TITLE_TYPE -> {
                minimumHeight = 32.dipToPxInt()
                avatarImageView.setHidden(true)
                checkBox.setHidden(true)
                nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            }
            ForwardItemType.CREATE_CONTACT_TYPE -> {
                minimumHeight = 56.dipToPxInt()
                avatarImageView.setImageResource(R.drawable.chat_default_avatar)
                checkBox.setHidden(true)
                nameTextView.setText(R.string.create_new_contact)
            }
            else -> minimumHeight = 56.dipToPxInt()
        }
        // Title rows get no click listener and ignore taps.
        if (type != ForwardItemType.TITLE_TYPE) {
            setOnClickListener {
                // The create-contact row's box is hidden, so it only reports its position. Other
                // rows toggle first: an unchecked row is already checked when onItemClick runs.
                if (type != ForwardItemType.CREATE_CONTACT_TYPE) isChecked = !isChecked
                delegate?.get()?.onItemClick(position, this)
            }
        }
    }

    fun configureItem(info: ForwardItemInfo, position: Int) {
        this.position = position
        when (type) {
            ForwardItemType.TITLE_TYPE -> nameTextView.text = info.text
            // The icon and text were set at construction, so there is nothing to bind.
            ForwardItemType.CREATE_CONTACT_TYPE -> {}
            else -> {
                val contact = info.contact
                val conversation = info.conversation
                if (contact != null) {
                    nameTextView.text = contact.getName()
                    avatarImageView.loadAvatar(contact.getFirstContactNumber()?.number, false)
                } else if (conversation != null) {
                    nameTextView.text = conversation.displayName ?: conversation.conversationJid
                    avatarImageView.loadAvatar(conversation.conversationJid, conversation.isGroup)
                } else {
                    nameTextView.text = info.text
                }
                // The stored selection is restored on every bind, so a reused row does not keep
                // the previous item's mark.
                isChecked = info.isSelected
            }
        }
    }

    interface ForwardListListener {
        fun onItemClick(position: Int, item: ForwardListItem)
    }
}
