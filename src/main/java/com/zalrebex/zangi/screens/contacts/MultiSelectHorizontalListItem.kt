/*
 * Each chip is built in code at a fixed 64 dp width with a 48 dp avatar, and configureItem sets
 * its name, avatar and position. The click listener, set once in init, reads the position current
 * at tap time. It passes that position to the delegate if the delegate is still reachable.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.ContactSelection
import com.zalrebex.zangi.screens.AvatarImageView
import java.lang.ref.WeakReference

/**
 * One chip of the selected-contacts strip: the contact's avatar over its first name. A tap hands
 * the chip's position to the delegate, which removes the contact from the selection.
 */
class MultiSelectHorizontalListItem(context: Context) : LinearLayout(context) {

    interface Delegate {
        fun onItemClick(position: Int)
    }

    private val avatar = AvatarImageView(context)
    private val nameView = TextView(context)
    /**
     * Held weakly, so once the delegate has been collected, taps do nothing.
     */
    private var delegate: WeakReference<Delegate>? = null
    /**
     * A chip tapped before configureItem reports NO_POSITION.
     */
    private var position = RecyclerView.NO_POSITION

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = RecyclerView.LayoutParams(64.dipToPxInt(), RecyclerView.LayoutParams.WRAP_CONTENT)
        setPadding(4.dipToPxInt(), 8.dipToPxInt(), 4.dipToPxInt(), 8.dipToPxInt())
        addView(avatar, LayoutParams(48.dipToPxInt(), 48.dipToPxInt()))
        nameView.setSingleLine()
        nameView.ellipsize = TextUtils.TruncateAt.END
        nameView.gravity = Gravity.CENTER
        nameView.textSize = 12f
        addView(nameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener { delegate?.get()?.onItemClick(position) }
    }

    fun configureItem(item: ContactSelection, position: Int) {
        this.position = position
        val contact = item.contact
        val firstName = contact?.firstName
        // Chooses the first name, then the display name, then the raw number when there is no
        // contact or no name.
        nameView.text = if (!TextUtils.isEmpty(firstName)) firstName else contact?.getDisplayName() ?: item.number?.number
        if (contact != null) {
            avatar.loadAvatar(contact.identifire)
        } else {
            // Without a contact, the avatar is looked up by the selected number instead.
            avatar.loadAvatar(item.number?.number)
        }
    }

    fun setDelegate(delegate: WeakReference<Delegate>?) {
        this.delegate = delegate
    }
}
