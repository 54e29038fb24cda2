/*
 * Builds one cell for a horizontal list: a 48 dp avatar over a one-line name in small text, inside
 * a fixed 64 dp width. confige fills it from a ContactWrapper. It prefers the wrapped contact's
 * data and falls back to the wrapper's own name, and to a number, when there is no contact.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView

/**
 * One contact picked for the group call, in the strip above the contact list: avatar over name.
 */
class HorizontalAdapterItem(context: Context) : LinearLayout(context) {

    private val avatar = AvatarImageView(context)
    private val nameView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // A fixed width keeps every cell of the strip the same size, whatever the name's length.
        layoutParams = RecyclerView.LayoutParams(64.dipToPxInt(), RecyclerView.LayoutParams.WRAP_CONTENT)
        setPadding(4.dipToPxInt(), 8.dipToPxInt(), 4.dipToPxInt(), 8.dipToPxInt())
        addView(avatar, LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))
        nameView.setSingleLine()
        nameView.ellipsize = TextUtils.TruncateAt.END
        nameView.gravity = Gravity.CENTER
        nameView.textSize = 12f
        addView(nameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun confige(wrapper: ContactWrapper) {
        val contact = wrapper.contactObj
        // With no contact object, the wrapper's own name is shown.
        nameView.text = contact?.getDisplayName() ?: wrapper.name
        val number = contact?.getFirstContactNumber()
        // A non-empty identifier is used for the avatar. Otherwise the first number's full form is
        // used, then its plain form, and null when there is no contact. A contact with an empty
        // identifier and a full number gets the full number.
        if (contact != null && contact.identifire.isNotEmpty()) {
            avatar.loadAvatar(contact.identifire)
        } else {
            avatar.loadAvatar(number?.fullNumber ?: number?.number)
        }
    }
}
