/*
 * Builds and binds rows for a selectable list of contact numbers or emails, each laid out in code
 * with a checkbox beside a text block. onCreateViewHolder has createItemLayout build the views and
 * tag them with the fixed ids from ContactNumberViewHolder, and onBindViewHolder finds them again
 * by those ids to fill in the text and hook up the checkbox. selectionMap starts with every number
 * marked true and then follows checkbox changes, so callers read it to learn which numbers are
 * still chosen. A non-null context is required once rows are created.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.PhoneNumberParser

import java.util.ArrayList
import java.util.HashMap

/**
 * checkBoxOnRight picks the side of the checkbox; the text block always sits on the other side of
 * it.
 */
internal class ContactNumberListAdapter(
    private val context: Context?,
    contactNumbers: ArrayList<ContactNumber>?,
    private val checkBoxOnRight: Boolean
) : RecyclerView.Adapter<ContactNumberViewHolder>() {

    /**
     * These four fields are overwritten by each createItemLayout call, so they point at the views
     * of the most recently created row, not the row being bound; binding looks views up through
     * the holder instead.
     */
    private var numberText: TextView? = null
    private var subText: TextView? = null
    private var zangiBadgeText: TextView? = null
    private var checkBox: AppCompatCheckBox? = null
    var contactNumbers: ArrayList<ContactNumber>? = contactNumbers
        private set
    /**
     * Holds only numbers whose box is checked, each mapped to true: unchecking removes the entry
     * rather than storing false. Being a HashMap keyed on ContactNumber, its equals and hashCode
     * decide whether two numbers share one entry.
     */
    var selectionMap: HashMap<ContactNumber, Boolean>? = HashMap()
        private set

    /**
     * Every number starts selected, matching the checkbox that createItemLayout creates already
     * checked; a null list leaves the map empty.
     */
    init {
        for (contactNumber in contactNumbers ?: ArrayList()) {
            selectionMap?.put(contactNumber, true)
        }
    }

    /**
     * Builds one row: a RelativeLayout holding the checkbox and a vertical LinearLayout with the
     * number above a line for the sub text and badge. The text block is placed by rules that name
     * the checkbox id, so both must stay in the same container.
     */
    private fun createItemLayout(): RelativeLayout {

        val contactNumberContainer = RelativeLayout(context)
        contactNumberContainer.id = ContactNumberViewHolder.containerId
        // The row is 60 dp tall, while the margins of 40 and 9 are raw pixels and so vary with
        // screen density.
        val containerLP = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(60))
        containerLP.setMargins(40, 9, 0, 0)

        contactNumberContainer.layoutParams = containerLP

        // Wrapping the context with R.style.CheckBoxStyle applies that style to the checkbox.
        checkBox = AppCompatCheckBox(ContextThemeWrapper(this.context, R.style.CheckBoxStyle))
        checkBox?.id = ContactNumberViewHolder.checkboxId
        val checkboxLP = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        checkboxLP.addRule(RelativeLayout.CENTER_IN_PARENT)
        // START/END rules and marginStart exist from API 17 (JELLY_BEAN_MR1); older devices fall
        // back to the left/right forms. A checkbox on the right takes the absolute right edge,
        // since the text block is placed LEFT_OF it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkboxLP.addRule(if (checkBoxOnRight) RelativeLayout.ALIGN_PARENT_RIGHT else RelativeLayout.ALIGN_PARENT_START)
        } else {
            checkboxLP.addRule(if (checkBoxOnRight) RelativeLayout.ALIGN_PARENT_RIGHT else RelativeLayout.ALIGN_PARENT_LEFT)
        }
        checkBox?.layoutParams = checkboxLP

        checkBox?.isChecked = true
        checkBox?.isClickable = true
        checkBox?.isFocusable = false
        checkBox?.isFocusableInTouchMode = false
        // applyCheckBoxTint reads the checkBox field, so it has to run after the field is assigned
        // above; called earlier it would throw on a null checkBox.
        applyCheckBoxTint()
        contactNumberContainer.addView(checkBox)

        val textContainer = LinearLayout(context)
        val textContainerLP = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (checkBoxOnRight) {
            textContainerLP.addRule(RelativeLayout.LEFT_OF, ContactNumberViewHolder.checkboxId)
        }
        else {
            textContainerLP.addRule(RelativeLayout.RIGHT_OF, ContactNumberViewHolder.checkboxId)
        }
        textContainerLP.addRule(RelativeLayout.CENTER_VERTICAL)

        // The 20 dp margin is on the start edge (the left edge before API 17), whichever side the
        // checkbox is on.
        val leftMargin = dipToPxInt(20)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textContainerLP.marginStart = leftMargin
        } else {
            textContainerLP.leftMargin = leftMargin
        }

        textContainer.layoutParams = textContainerLP
        textContainer.orientation = LinearLayout.VERTICAL
        numberText = TextView(context)
        numberText?.id = ContactNumberViewHolder.contactNumberId
        val numberTextLP = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        numberTextLP.gravity = Gravity.CENTER_VERTICAL
        numberText?.layoutParams = numberTextLP
        numberText?.gravity = Gravity.CENTER_VERTICAL
        // The !! here and below throws if the adapter was built with a null context.
        numberText?.setTextColor(ContextCompat.getColor(this.context!!, R.color.color_black))
        numberText?.textSize = 16f
        numberText?.setPadding(0, 5, 5, 5)
        textContainer.addView(numberText)

        val subTextContainer = RelativeLayout(context)
        subTextContainer.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        subText = TextView(context)
        subText?.id = ContactNumberViewHolder.contactNumberTypeId
        val subTextLP = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        subText?.layoutParams = subTextLP
        subText?.setTextColor(ContextCompat.getColor(this.context!!, R.color.contact_info_call_button_grey_color))
        subText?.textSize = 13f
        subText?.setPadding(0, 5, 5, 5)
        subText?.visibility = View.GONE
        subTextContainer.addView(subText)

        // The badge sits after the sub text (END_OF from API 17, RIGHT_OF before), 20 raw pixels
        // away and 14 dp tall, and like the sub text it starts hidden.
        zangiBadgeText = TextView(context)
        zangiBadgeText?.id = ContactNumberViewHolder.iconId
        val zangiBadgeTextLP = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dipToPxInt(14))
        zangiBadgeTextLP.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            zangiBadgeTextLP.addRule(RelativeLayout.END_OF, ContactNumberViewHolder.contactNumberTypeId)
        }
        else {
            zangiBadgeTextLP.addRule(RelativeLayout.RIGHT_OF, ContactNumberViewHolder.contactNumberTypeId)
        }
        zangiBadgeTextLP.leftMargin = 20
        zangiBadgeText?.layoutParams = zangiBadgeTextLP
        zangiBadgeText?.setPadding(dipToPxInt(10), 0, dipToPxInt(10), 0)
        zangiBadgeText?.background = context!!.resources.getDrawable(R.drawable.zangi_number_icon_grey)
        zangiBadgeText?.text = context!!.resources.getString(R.string.titel_zangi_lowCase)
        zangiBadgeText?.includeFontPadding = false
        zangiBadgeText?.setTextColor(ContextCompat.getColor(this.context!!, R.color.color_white))
        zangiBadgeText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        zangiBadgeText?.visibility = View.GONE
        zangiBadgeText?.text = context?.getString(R.string.titel_zangi_lowCase)
        subTextContainer.addView(zangiBadgeText)
        textContainer.addView(subTextContainer)

        contactNumberContainer.addView(textContainer)
        return contactNumberContainer
    }

    /**
     * Picks the row text in this order: a non-empty email, else a non-empty fullNumber, else
     * number reformatted by AppUtils.toZangiNumber with the country code PhoneNumberParser reads
     * from it. For example, a contact with an empty email and a null fullNumber takes the third
     * path.
     */
    override fun onBindViewHolder(holder: ContactNumberViewHolder, position: Int) {

        val contact = contactNumbers?.get(position)
        val checkBox = holder.itemView.findViewById<AppCompatCheckBox>(ContactNumberViewHolder.checkboxId)
        val numberText = holder.itemView.findViewById<TextView>(ContactNumberViewHolder.contactNumberId)
        var contactNumberAndType: String? = null
        if (TextUtils.isEmpty(contact?.email)) {
            if (TextUtils.isEmpty(contact?.fullNumber)) {
                val countryCode = PhoneNumberParser.getInstance().parseCountryCode(contact?.number)
                contactNumberAndType = AppUtils.toZangiNumber(contact?.number, countryCode)
            } else {
                contactNumberAndType = contact?.fullNumber
            }
        } else {
            contactNumberAndType = contact?.email
        }
        checkBox?.visibility = View.GONE
        // When email is null (not merely empty) and fullNumber is still null, the derived text is
        // written back into the list item so later binds take the fullNumber path. A null result
        // is stored as an empty string, which TextUtils.isEmpty still treats as missing, so that
        // item is derived again on the next bind.
        if (contact?.email == null) {
            if (contactNumbers?.get(position)?.fullNumber ==
                null
            ) {
                contactNumbers?.get(position)?.fullNumber = contactNumberAndType ?: ""
            }
        }
        // With no derived text the raw number is shown; either way the checkbox hidden above ends
        // up visible.
        if (contactNumberAndType == null) {
            numberText?.text = contact?.number
            checkBox?.visibility = View.VISIBLE
        } else {
            numberText?.text = contactNumberAndType
            checkBox?.visibility = View.VISIBLE
        }

        // The listener captures this bind's position and looks the item up in contactNumbers when
        // the box changes. Setting it on each bind replaces the listener from the row's previous
        // binding.
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {

                selectionMap?.put(contactNumbers?.get(position)!!, isChecked)
            } else {
                selectionMap?.remove(contactNumbers?.get(position))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactNumberViewHolder {
        val layout = createItemLayout()
        return ContactNumberViewHolder(layout)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return contactNumbers?.size ?: 0
    }

    /**
     * Maps both the checked state and the empty catch-all state to app_main_color, so the box has
     * the same colour checked or not. The empty state matches anything and must stay last, because
     * a ColorStateList takes the first entry that matches. Needs a non-null context and checkBox.
     */
    fun applyCheckBoxTint() {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )
        val colors = intArrayOf(
            ContextCompat.getColor(this.context!!, R.color.app_main_color),
            ContextCompat.getColor(this.context!!, R.color.app_main_color)
        )

        val colorStateList = ColorStateList(states, colors)
        CompoundButtonCompat.setButtonTintList(checkBox!!, colorStateList)
    }
}
