/*
 * Binds a list of phone numbers to NumbersAdapterView rows in a RecyclerView and passes delete and
 * label taps to an ItemClickListener by position. Each row fades in the first time its position is
 * shown. When the last row binds, it takes focus and asks the listener to open the keypad.
 * Removing an item moves the animation cursor back one and rebinds every row.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.addcontact.ItemClickListener
import com.zalrebex.zangi.addcontact.NumbersAdapterView
import com.zalrebex.zangi.core.managers.ContactsNativeManager
import com.zalrebex.zangi.core.utils.PhoneNumberInfo

class NumbersAdapter(val items: ArrayList<PhoneNumberInfo>?, private val context: Context, private val editable: Boolean) : RecyclerView.Adapter<ContactNumberViewHolder>() {

    /**
     * Highest position animated so far. The start value -1 means position 0 animates on its first
     * bind.
     */
    private var lastAnimatedPosition = -1

    var listener: ItemClickListener? = null

    private fun animateItem(view: View, position: Int) {
        // Only positions past the highest animated one fade in, so scrolling back over earlier
        // rows does not replay the animation.
        if (position > lastAnimatedPosition) {
            val animateItem: Animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
            view.startAnimation(animateItem)
            lastAnimatedPosition = position
        }
    }

    override fun onBindViewHolder(holder: ContactNumberViewHolder, position: Int) {
        val view = holder.itemView as NumbersAdapterView
        items!!.let {
            view.configureItem(it[position])
            animateItem(holder.itemView, position)

            // Only the last row, for example position 2 of 3 items, takes focus and opens the
            // keypad, so the bottom number is ready for typing.
            if (it.size >= 1 && position == it.size -1){
                holder.contactNumberView.requestFocus()
                listener?.openKeyPad(holder.contactNumberView)
            }
        }

        // The position is captured when the row binds. removeItem rebinds every row, so each click
        // handler gets the new index.
        holder.deleteButton.setOnClickListener {
            listener?.onClick(position, holder.deleteButton)
        }

        holder.labelView.setOnClickListener {
            listener?.onClick(position, holder.labelView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactNumberViewHolder {
        val view = NumbersAdapterView(context, editable)
        return ContactNumberViewHolder(view)
    }

    fun removeItem(index: Int) {
        items?.removeAt(index)
        // Keeps the cursor in step with one fewer row. For example, with 3 rows animated the
        // cursor is 2, and it drops to 1 so the new last index counts as already animated.
        lastAnimatedPosition--
        notifyDataSetChanged()
    }

    fun updateItemLabel(index: Int, labelType: ContactsNativeManager.LabelType) {
        // Stores the localized string for the label type, not the enum value.
        items!![index].type = ContactsNativeManager.LabelType.getLocalizationStringByType(labelType)
        notifyItemChanged(index)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }
}
