/*
 * Shows contacts as selectable rows in a RecyclerView and filters them by text. Each row is built
 * in code, and every view gets a fixed id from ContactViewHolder's companion, which the holder
 * then uses to find those views. Binding fills in the name, avatar and checkbox state from a
 * ContactSelection; a tap on the row reports to the registered OnItemClickListener. The adapter
 * shows the list in items, which is swapped under a lock. The filter refills allItems from the
 * message repository when the constraint is empty, and otherwise searches allItems, so a text
 * search only finds contacts that an earlier empty-constraint pass loaded.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.ContactSelection
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.contacts.CustomLayoutManager
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import com.zalrebex.zangi.utils.AvatarLoader

/**
 * context is nullable, but every view-building method dereferences it with !!, so it must be
 * non-null whenever rows are created.
 */
class ContactSelectAdapter(private var context: Context?) : RecyclerView.Adapter<ContactSelectAdapter.ContactViewHolder>(), Filterable {
    /**
     * Holds every contact loaded by the last empty-constraint filter; non-empty searches read only
     * this list, never the repository.
     */
    private val allItems = ArrayList<ContactSelection>()
    /**
     * Guards replacing the items reference; getItemCount reads it through syncedItems, while
     * onBindViewHolder reads the field directly.
     */
    private val lock = Any()
    private var itemClickListener: OnItemClickListener? = null
    private var items: MutableList<ContactSelection>
    private var multiSelect = false
    private var layoutManager: CustomLayoutManager? = null

    /**
     * Builds the RelativeLayout that holds the whole row: equal horizontal padding from the same
     * dimension, 4dp top and bottom, and a square avatar of the SMALL avatar size, centered
     * vertically.
     */
    private fun createAvatarLayout(): RelativeLayout {
        val avatarLayout = RelativeLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        avatarLayout.setPadding(context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(), dipToPxInt(4), context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(), dipToPxInt(4))
        avatarLayout.layoutParams = layoutParams

        val avatarImage = ImageView(context)
        // The holder finds views with findViewById on these ids into non-null properties, so every
        // view created here must get its matching id or building the holder fails.
        avatarImage.id = ContactViewHolder.getAvatarId()
        val avatarImageParams = RelativeLayout.LayoutParams(AvatarManager.getAvatarSize(AvatarSizeType.SMALL), AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
        avatarImageParams.addRule(RelativeLayout.CENTER_VERTICAL)
        avatarImageParams.rightMargin = context!!.resources.getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
        avatarImage.layoutParams = avatarImageParams

        avatarImage.isClickable = false
        avatarImage.isSaveEnabled = true
        avatarLayout.addView(avatarImage)
        return avatarLayout
    }

    /**
     * The checkbox is neither clickable nor focusable, so taps on it reach the row container,
     * whose click listener drives selection.
     */
    private fun createCheckBox(): CustomCheckBox {
        val checkbox = CustomCheckBox(context!!)
        checkbox.id = ContactViewHolder.getCheckBoxId()
        val layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        // From API 17 the RTL-aware END rule is used; older versions fall back to the fixed RIGHT
        // rule, and the same split recurs below.
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        checkbox.layoutParams = layoutParams
        checkbox.isClickable = false
        checkbox.isFocusable = false
        checkbox.isFocusableInTouchMode = false
        checkbox.visibility = View.VISIBLE
        return checkbox
    }

    /**
     * The badge sits at the row's end like the checkbox and starts GONE, so it takes no space
     * until made visible.
     */
    private fun createZangiBadge(): TextView {
        val badge = TextView(context)
        badge.id = ContactViewHolder.getIconId()
        val badgeLayoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= 17) {
            badgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            badgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        badgeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        badge.layoutParams = badgeLayoutParams
        badge.background = ContextCompat.getDrawable(context!!, R.drawable.zangi_number_icon_grey)
        badge.gravity = Gravity.CENTER
        badge.setPadding(dipToPxInt(10), 0, dipToPxInt(10), dipToPxInt(0))
        badge.text = context!!.resources.getString(R.string.titel_zangi_lowCase)
        badge.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        badge.textSize = 10f
        badge.visibility = View.GONE
        return badge
    }

    /**
     * All children share one RelativeLayout, so the text container's rules that name the avatar,
     * checkbox and badge ids resolve among these siblings.
     */
    private fun buildRow(linearLayout: LinearLayout) {
        val avatarLayout = createAvatarLayout()
        val checkbox = createCheckBox()
        avatarLayout.addView(createTextContainer())
        avatarLayout.addView(checkbox)
        avatarLayout.addView(createZangiBadge())
        linearLayout.addView(avatarLayout)
    }

    /**
     * The text block starts after the avatar and ends before either the badge or the checkbox, so
     * long names get cut off instead of running under the control at the end of the row.
     */
    private fun createTextContainer(): LinearLayout {
        val textContainer = LinearLayout(context)

        val textparams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        var avatarId = ContactViewHolder.getAvatarId()
        if (Build.VERSION.SDK_INT >= 17) {
            textparams.addRule(RelativeLayout.END_OF, avatarId)
        } else {
            textparams.addRule(RelativeLayout.RIGHT_OF, avatarId)
        }
        // multiSelect is read when the view is created, not when it is bound, so rows built
        // earlier keep the anchor they got then; with multiSelect set the text stops at the badge
        // (id 6), otherwise at the checkbox (id 5).
        if (multiSelect) {
            avatarId = ContactViewHolder.getIconId()
            if (Build.VERSION.SDK_INT >= 17) {
                textparams.addRule(RelativeLayout.START_OF, avatarId)
            } else {
                textparams.addRule(RelativeLayout.LEFT_OF, avatarId)
            }
        } else {
            avatarId = ContactViewHolder.getCheckBoxId()
            if (Build.VERSION.SDK_INT >= 17) {
                textparams.addRule(RelativeLayout.START_OF, avatarId)
            } else {
                textparams.addRule(RelativeLayout.LEFT_OF, avatarId)
            }
        }
        textparams.addRule(RelativeLayout.CENTER_VERTICAL)
        val startMargin = dipToPxInt(5)
        if (Build.VERSION.SDK_INT >= 17) {
            textparams.marginStart = startMargin
        } else {
            textparams.leftMargin = startMargin
        }
        textContainer.layoutParams = textparams
        textContainer.orientation = LinearLayout.VERTICAL

        val nameView = TextView(context)
        nameView.id = ContactViewHolder.getNameId()
        nameView.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        nameView.setTextColor(ContextCompat.getColor(context!!, R.color.primary_text_color_in_settings_page))
        nameView.textSize = 16f
        nameView.gravity = Gravity.START
        // One line with an end ellipsis keeps every row the same height however long the name is.
        nameView.maxLines = 1
        nameView.ellipsize = TextUtils.TruncateAt.END
        textContainer.addView(nameView)
        return textContainer
    }

    /**
     * Only works on views built by createItemView, since it looks up children by the fixed ids and
     * not from an XML layout.
     */
    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatarView: ImageView = itemView.findViewById(AVATAR_ID)
        var nameView: TextView = itemView.findViewById(CONTACT_NAME_ID)
        var checkBox: CustomCheckBox = itemView.findViewById(CHECKBOX_ID)

        init {
            // the badge is looked up but not kept by the holder
            val zangi: TextView = itemView.findViewById(ICON_ID)
        }

        /**
         * The outer LinearLayout from createItemView; onBindViewHolder puts the click listener on
         * it.
         */
        var container: LinearLayout = itemView.findViewById(CONTAINER_ID)

        companion object {

            // These ids only need to be unique within one row, because each lookup is scoped to
            // that row's itemView.
            private val AVATAR_ID = 2
            private val CONTACT_NAME_ID = 3
            private val CHECKBOX_ID = 5
            private val CONTAINER_ID = 1
            private val ICON_ID = 6

            fun getAvatarId(): Int {
                return AVATAR_ID
            }

            fun getCheckBoxId(): Int {
                return CHECKBOX_ID
            }

            fun getNameId(): Int {
                return CONTACT_NAME_ID
            }

            fun getContainerId(): Int {
                return CONTAINER_ID
            }

            fun getIconId(): Int {
                return ICON_ID
            }
        }
    }

    /**
     * Returns the list object itself under the lock, not a copy, so the lock covers only reading
     * the reference.
     */
    private val syncedItems: MutableList<ContactSelection>
        get() {
            synchronized(lock) { return items }
        }

    init {
        items = ArrayList()
    }

    private fun createItemView(): LinearLayout {
        val linearLayout = LinearLayout(context)
        linearLayout.id = ContactViewHolder.getContainerId()
        linearLayout.orientation = LinearLayout.VERTICAL
        val layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        linearLayout.layoutParams = layoutParams
        buildRow(linearLayout)
        return linearLayout
    }

    interface OnItemClickListener {
        fun onItemClick(checkBox: CustomCheckBox, position: Int, shortContactDetail: Contact)
    }

    override fun getItemCount(): Int {
        // Counts whatever list was last set by updateItems or publishResults.
        return syncedItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = createItemView()
        return ContactViewHolder(view)
    }

    /**
     * The name shown is contact.name if non-null, else displayName if it is not the empty string,
     * else first and last name joined by a space; for example name null, displayName "", firstName
     * "Ann", lastName "Lee" shows "Ann Lee".
     */
    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = items[position].contact
        // The checkbox tag records the bound position, so code handed the checkbox in onItemClick
        // can tell which row it belongs to.
        holder.checkBox.tag = position
        val displayName: String?
        if (contact.name != null) {
            displayName = contact.name
        } else if (contact.displayName != "") {
            displayName = contact.displayName
        } else {
            displayName = contact.firstName + " " + contact.lastName
        }
        holder.nameView.text = displayName
        holder.checkBox.isCheked = items[position].isSelected
        // The avatar is keyed on the first contact number; a contact with no numbers passes an
        // empty string and gets the default avatar drawable as placeholder.
        if (contact.contactNumbers.size > 0) {
            AvatarLoader.loadImage(context, holder.avatarView, contact.firstContactNumber!!.number, displayName, false, R.drawable.ic_default_contact_avatar, null)
        } else {
            AvatarLoader.loadImage(context, holder.avatarView, "", displayName, false, R.drawable.ic_default_contact_avatar, null)
        }
        // The listener captures position and contact at bind time; notifyDataSetChanged after each
        // list swap rebinds rows, so these stay in step with items.
        holder.container.setOnClickListener {
            if (itemClickListener != null) {
                // the lookup by identifier is switched off; the number lookup is always used
                val isZangi = false
                if (isZangi) {
                    val zangiContact = ZangiEngine.getInstance().messageRepository.getContact(contact.identifire)
                    zangiContact?.let {
                        if (multiSelect) {
                            ContactsManagerHelper.setCurrentItem(items[position])
                            ContactsManagerHelper.setCurrentContact(it)
                        }
                    }
                } else {
                    // Looks up the repository contact for the first number; only in multi-select
                    // mode, and only when a contact is found, are the current item and contact
                    // stored in ContactsManagerHelper before the listener is called.
                    val contactNumberByNumber = ZangiEngine.getInstance().messageRepository.getContactNumber(contact.firstContactNumber?.number)
                    val firstContact = contactNumberByNumber?.firstContact
                    firstContact?.let {
                        if (multiSelect) {
                            ContactsManagerHelper.setCurrentItem(items[position])
                            ContactsManagerHelper.setCurrentContact(it)
                        }
                    }
                }

                // The listener is called whether or not the lookup above found anything.
                if (itemClickListener != null) {
                    itemClickListener!!.onItemClick(holder.checkBox, position, contact)
                }
            }
        }
    }

    /**
     * Replaces the whole list and redraws every row; the adapter keeps the caller's list object,
     * so later changes to it show up at the next bind.
     */
    fun updateItems(newItems: List<ContactSelection>) {
        setItemsLocked(newItems)
        notifyDataSetChanged()
    }

    private fun setItemsLocked(newItems: List<ContactSelection>) {
        synchronized(lock) { items = newItems as MutableList<ContactSelection> }
    }

    fun setOnItemClickListener(onItemClick: OnItemClickListener) {
        itemClickListener = onItemClick
    }

    /**
     * Each call returns a new filter; scrolling on the layout manager, if one is set, is switched
     * off here and switched back on in publishResults.
     */
    override fun getFilter(): Filter {
        if (layoutManager != null) {
            layoutManager!!.setScrollEnabled(false)
        }
        return ContactsFilter()
    }

    inner class ContactsFilter : Filter() {
        @SuppressLint("DefaultLocale")
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val constraintStr = constraint.toString()

            val filterResults = FilterResults()
            val filteredList = ArrayList<ContactSelection>()
            // An empty constraint reloads every contact from the repository and wraps each in a
            // fresh, unselected MultiSelectListItem, so selections held in the old items are lost.
            if (constraintStr == "") {
                val contacts = ZangiEngine.getInstance().messageRepository.allContacts
                allItems.clear()
                for (contact in contacts) {
                    val contactSelection = MultiSelectListItem()
                    contactSelection.contact = contact
                    filteredList.add(contactSelection)
                    allItems.add(contactSelection)
                }
            } else {
                // Each contact is added at most once, because a name hit continues and a number or
                // email hit breaks. Number and email tests are case-sensitive substring checks;
                // for example, "374" matches the number "+37410", and "Gmail" does not match an
                // email containing "gmail".
                for (contactItem in allItems) {
                    val contact = contactItem.contact
                    if (contact == null) continue
                    if (!TextUtils.isEmpty(contact.name)) {
                        // Both the name and the constraint are lowercased, so the name match
                        // ignores case.
                        if (contact.name!!.lowercase().contains(constraintStr.lowercase())) {
                            filteredList.add(contactItem)
                            continue
                        }
                    }
                    if (contact.contactNumbers.size > 0) {
                        for (contactNumber in contact.contactNumbers) {
                            val number = contactNumber.number
                            val email = contactNumber.email
                            if (number != null && number.contains(constraintStr) || email != null && email.contains(constraintStr)) {
                                filteredList.add(contactItem)
                                break
                            }
                        }
                    }
                }
            }
            // The results carry the filtered list. publishResults makes it back the adapter and
            // rebinds.
            filterResults.values = filteredList
            filterResults.count = filteredList.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            // publishResults runs on the UI thread, so the list swap and redraw happen there even
            // though the filtering ran in the background.
            setItemsLocked(filterResults.values as List<ContactSelection>)
            notifyDataSetChanged()

            if (layoutManager != null) {
                layoutManager!!.setScrollEnabled(true)
            }
        }
    }

}
