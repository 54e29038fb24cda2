/*
 * Shows a filterable, single-column list of contacts whose rows are built entirely in code and
 * located again through fixed child ids. The displayed list is swapped under a lock by the setter
 * and by the filter, and every bind and count reads it back through the same lock. Filtering with
 * an empty string reloads all contacts from the message repository into a backing list, and later
 * non-empty searches match against that list. In numbers mode a row click records the item and
 * contact in ContactsManagerHelper before the click listener is told.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.items.ContactSelection
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.contacts.CustomLayoutManager
import com.zalrebex.zangi.screens.widget.CustomCheckBox

class ContactListAdapter(private var context: Context?) : RecyclerView.Adapter<ContactListAdapter.ContactViewHolder>(), Filterable {

    /**
     * List currently shown; it is replaced wholesale rather than edited, and it may be the
     * caller's own list or the filter's result.
     */
    private var items: MutableList<ContactSelection> = ArrayList()
    /**
     * Backing list for searches, rebuilt only when filtering with an empty string, so a non-empty
     * search can only find what the last empty search loaded.
     */
    private val allItems = ArrayList<ContactSelection>()
    private val lock: Any = Any()
    /**
     * Read when a row's text container is created as well as at bind time, so it should be set
     * before the first view holders are made; rows created earlier keep their layout rules.
     */
    private var showNumbers: Boolean = false
    /**
     * Scrolling on this manager is switched off when a filter is requested and back on once
     * results are published.
     */
    private var layoutManager: CustomLayoutManager? = null
    private var clickListener: ContactClickListener? = null

    interface ContactClickListener {
        fun onContactClick(checkBox: CustomCheckBox, position: Int, contact: Contact)
    }

    fun setShowNumbers(show: Boolean) {
        showNumbers = show
    }

    fun setLayoutManager(manager: CustomLayoutManager?) {
        layoutManager = manager
    }

    /**
     * Stores the given list itself, not a copy, and redraws every row.
     */
    fun setItemsAndRefresh(list: List<ContactSelection>) {
        replaceItems(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val layout = createItemLayout()
        return ContactViewHolder(layout)
    }

    fun setClickListener(listener: ContactClickListener) {
        clickListener = listener
    }

    /**
     * Two binding modes. In numbers mode the checkbox is hidden and a click records the selection
     * in ContactsManagerHelper. Otherwise the checkbox stays visible and is tagged with its
     * position. In both modes the click handler captures the position at bind time.
     */
    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        if (showNumbers) {
            // Guards against a position past the end of the list, which can happen if the list was
            // swapped between layout and bind.
            if (position >= getCurrentItems().size) {
                return
            }
            val contact = getCurrentItems()[position].contact
            holder.checkBox.visibility = View.GONE
            holder.nameView.text = contact.getDisplayName()
            // The checkbox is measured even though it is hidden so its width can reserve room on
            // the name's right side: a 24px checkbox gives 48px of padding.
            holder.checkBox.measure(0, 0)
            holder.nameView.setPadding(0, 0, 2 * holder.checkBox.measuredWidth, 0)
            holder.nameView.gravity = Gravity.CENTER_VERTICAL
            holder.checkBox.isCheked = getCurrentItems()[position].isSelected
            holder.avatar.loadAvatar(contact.identifire)
            if (getCurrentItems()[position].contact.isZangi()) {
                holder.iconView.visibility = View.GONE
            } else {
                holder.iconView.visibility = View.GONE
            }
            holder.container.setOnClickListener {
                if (clickListener != null) {
                    // The helper is updated before the listener runs, so the listener can read the
                    // current item and contact from it.
                    ContactsManagerHelper.setCurrentItem(getCurrentItems()[position])
                    ContactsManagerHelper.setCurrentContact(contact)
                    clickListener?.onContactClick(holder.checkBox, position, getCurrentItems()[position].contact)
                }
            }
        } else {
            val contact = items[position].contact
            holder.checkBox.tag = position
            val displayName = contact.getDisplayName()
            holder.nameView.text = displayName
            holder.checkBox.isCheked = items[position].isSelected
            holder.avatar.loadAvatar(contact.identifire)
            // The listener always receives the contact bound at this position; the repository
            // lookup only reaches ContactsManagerHelper if numbers mode is on when the click
            // happens.
            holder.container.setOnClickListener {
                if (clickListener != null) {
                    val zangiState = false
                    var repoContact: Contact? = null
                    if (zangiState) {
                        if (showNumbers) {
                            if (ZangiEngine.getInstance().messageRepository.getContact(contact.identifire) != null) {
                                repoContact = ZangiEngine.getInstance().messageRepository.getContact(contact.identifire)!!
                                ContactsManagerHelper.setCurrentItem(items[position])
                                ContactsManagerHelper.setCurrentContact(repoContact!!)
                            }
                        }
                    } else {
                        repoContact = ZangiEngine.getInstance().messageRepository.getContactNumber(null)?.getFirstContact()
                        if (showNumbers) {
                            repoContact?.let { it ->
                                ContactsManagerHelper.setCurrentItem(items[position])
                                ContactsManagerHelper.setCurrentContact(it)
                            }
                        }
                    }
                    clickListener?.onContactClick(holder.checkBox, position, contact)
                }
            }
        }
    }

    /**
     * Builds the RelativeLayout that holds the whole row: a small, vertically centred avatar, and
     * later the text, checkbox and icon that fillRow adds and positions relative to the avatar's
     * id.
     */
    private fun createAvatarLayout(): RelativeLayout {
        val layout = RelativeLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout.setPadding(context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(),
                4.dipToPxInt(),
                context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(),
                4.dipToPxInt())
        layout.layoutParams = layoutParams
        val avatarImageView = AvatarImageView(context!!)
        avatarImageView.id = ContactViewHolder.AVATAR_ID
        val layoutParams1 = RelativeLayout.LayoutParams(AvatarManager.getAvatarSize(AvatarSizeType.SMALL), AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL)
        layoutParams1.rightMargin = context!!.resources.getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
        avatarImageView.layoutParams = layoutParams1
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        layout.addView(avatarImageView)
        return layout
    }

    /**
     * Looks up its views by the fixed ids assigned while the row was built; the container id
     * belongs to the root itself, which findViewById also matches.
     */
    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatar: AvatarImageView = itemView.findViewById(AVATAR_ID)
        val nameView: TextView = itemView.findViewById(CONTACT_NAME_ID)
        val checkBox: CustomCheckBox = itemView.findViewById(CHECKBOX_ID)
        val iconView: TextView = itemView.findViewById(ICON_ID)
        val container: LinearLayout = itemView.findViewById(CONTAINER_ID)

        companion object {

            // Fixed view ids used to find the children of a row
            val AVATAR_ID = 2
            val CONTACT_NAME_ID = 3
            val CHECKBOX_ID = 5
            val ICON_ID = 6
            val CONTAINER_ID = 1
        }

    }

    /**
     * The checkbox is neither clickable nor focusable, so taps fall through to the row container's
     * click handler and it only shows the selection state.
     */
    private fun createCheckBox(): CustomCheckBox {
        val chekBox = CustomCheckBox(context!!)
        chekBox.id = ContactViewHolder.CHECKBOX_ID
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        // From Android 4.2 the start/end rules are used so the layout mirrors in right-to-left
        // locales; older versions fall back to fixed left/right.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        chekBox.layoutParams = layoutParams
        chekBox.isClickable = false
        chekBox.isFocusable = false
        chekBox.isFocusableInTouchMode = false
        chekBox.visibility = View.VISIBLE
        return chekBox
    }

    /**
     * Hidden by default and aligned to the same end edge as the checkbox, so the two occupy the
     * same spot.
     */
    private fun createZangiIcon(): TextView {
        val zangiIcon = TextView(context)
        zangiIcon.id = ContactViewHolder.ICON_ID
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        zangiIcon.layoutParams = layoutParams
        zangiIcon.background = ContextCompat.getDrawable(context!!, R.drawable.zangi_number_icon_grey)
        zangiIcon.gravity = Gravity.CENTER
        zangiIcon.setPadding(10.dipToPxInt(), 0, 10.dipToPxInt(), 0.dipToPxInt())
        zangiIcon.text = context!!.resources.getString(R.string.titel_zangi_lowCase)
        zangiIcon.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        zangiIcon.textSize = 10f
        zangiIcon.visibility = View.GONE
        return zangiIcon
    }

    /**
     * Children are added after the avatar so their relative rules can refer to the avatar,
     * checkbox and icon ids inside the same RelativeLayout.
     */
    private fun fillRow(layout: LinearLayout) {
        val framelayout = createAvatarLayout()
        val checkBox = createCheckBox()
        val textContainer = createTextContainer()
        framelayout.addView(textContainer)
        framelayout.addView(checkBox)
        framelayout.addView(createZangiIcon())
        layout.addView(framelayout)
    }

    /**
     * Places the name column after the avatar and before either the icon in numbers mode or the
     * checkbox otherwise, so long names stop short of that view and are cut with an ellipsis.
     */
    private fun createTextContainer(): LinearLayout {
        val layout = LinearLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.END_OF, ContactViewHolder.AVATAR_ID)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, ContactViewHolder.AVATAR_ID)
        }
        if (showNumbers) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.START_OF, ContactViewHolder.ICON_ID)
            } else {
                layoutParams.addRule(RelativeLayout.LEFT_OF, ContactViewHolder.ICON_ID)
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.START_OF, ContactViewHolder.CHECKBOX_ID)
            } else {
                layoutParams.addRule(RelativeLayout.LEFT_OF, ContactViewHolder.CHECKBOX_ID)
            }
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val margin = 5.dipToPxInt()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = margin
        } else {
            layoutParams.leftMargin = margin
        }
        layout.layoutParams = layoutParams
        layout.orientation = LinearLayout.VERTICAL
        val contactNameTextView = TextView(context)
        contactNameTextView.id = ContactViewHolder.CONTACT_NAME_ID
        val textViewLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        contactNameTextView.layoutParams = textViewLayoutParams
        contactNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.primary_text_color_in_settings_page))
        contactNameTextView.textSize = 16f
        contactNameTextView.gravity = Gravity.START
        contactNameTextView.maxLines = 1
        contactNameTextView.ellipsize = TextUtils.TruncateAt.END
        layout.addView(contactNameTextView)
        return layout
    }

    override fun getItemCount(): Int {
        return getCurrentItems().size
    }

    /**
     * Only the read of the list reference is locked; the returned list is used afterwards without
     * the lock.
     */
    private fun getCurrentItems(): MutableList<ContactSelection> {
        synchronized(lock) { return items }
    }

    private fun createItemLayout(): LinearLayout {
        val layout = LinearLayout(context)
        layout.id = ContactViewHolder.CONTAINER_ID
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        fillRow(layout)
        return layout
    }

    private fun replaceItems(list: List<ContactSelection>) {
        synchronized(lock) {
            // Keeps the reference under the lock so readers see either the old list or the new
            // one, never a half-done swap.
            items = list as MutableList<ContactSelection>
        }
    }

    /**
     * Each call disables scrolling and returns a new filter; scrolling stays off until that filter
     * publishes its results.
     */
    override fun getFilter(): Filter {
        layoutManager?.let {
            it.setScrollEnabled(false)
        }
        return ContactFilter()
    }

    inner class ContactFilter : Filter() {
        @SuppressLint("DefaultLocale")
        override fun performFiltering(constraint: CharSequence): FilterResults? {
            val filterString = constraint.toString()
            val results = FilterResults()

            val filterList = ArrayList<ContactSelection>()
            // An empty query loads every contact from the repository as unselected items, so any
            // earlier selection flags are not carried over.
            if (filterString == "") {
                val contacns = ZangiEngine.getInstance().messageRepository.allContacts
                allItems.clear()
                for (contact in contacns) {
                    val item = ContactSelection()
                    item.setContact(contact)
                    filterList.add(item)
                    allItems.add(item)
                }
            } else {
                for (item in allItems) {
                    val contact = item.contact ?: continue
                    if (!TextUtils.isEmpty(contact.getName())) {
                        val contactName = contact.getName()
                        if (contactName!!.contains(filterString)) {
                            filterList.add(item)
                            continue
                        }
                    }
                    if (contact.contactNumbers.size > 0) {
                        for (number in contact.contactNumbers) {
                            val phoneNumber = number.number
                            val contactNumberEmail = number.email
                            if (phoneNumber != null && phoneNumber.contains(filterString) || contactNumberEmail != null && contactNumberEmail.contains(filterString)) {
                                filterList.add(item)
                                break
                            }
                        }
                    }
                }
            }
            // publishResults swaps the adapter's list on the UI thread and then notifies.
            results.values = filterList
            results.count = filterList.size
            return results
        }

        /**
         * Installs the result list, redraws, and only then turns scrolling back on.
         */
        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            @Suppress("UNCHECKED_CAST")
            replaceItems(filterResults.values as List<ContactSelection>)
            this@ContactListAdapter.notifyDataSetChanged()
            layoutManager?.let {
                it.setScrollEnabled(true)
            }
        }
    }

}
