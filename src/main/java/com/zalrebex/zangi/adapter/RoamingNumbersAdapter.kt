/*
 * Lists roaming numbers, each row showing a country name resolved through
 * MainApplication.commonStore, the normalized number, and a check mark for an active entry.
 * setRoamingContacts replaces the whole list and refreshes it, and row taps pass their position to
 * itemClickListener.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber
import com.zalrebex.zangi.items.RoamingRecyclerItem
import com.zalrebex.zangi.utils.UiHelper

class RoamingNumbersAdapter(private val context: Activity) : RecyclerView.Adapter<RoamingNumbersAdapter.RoamingViewHolder>() {
    private val roamingContacts = mutableListOf<ZangiRoamingNumber>()

    var itemClickListener: OnItemClickListener? = null

    /**
     * Returns the stored ZangiRoamingNumber typed as Any; an out-of-range position throws.
     */
    fun getItem(position: Int): Any = roamingContacts[position]

    override fun onBindViewHolder(holder: RoamingViewHolder, position: Int) {
        val mCountryInfo = MainApplication.commonStore!!.findContact(roamingContacts[position].countryName)
        val country = mCountryInfo.name
        val number = roamingContacts[position].roamingNumber
        // active must be non-null for every entry, or binding throws.
        val isActive = roamingContacts[position].active!!

        holder.countryText.text = country
        val normalizePhoneNumber = UiHelper.normalizePhoneNumber(number)
        holder.numberText.text = normalizePhoneNumber
        if (isActive) {
            // Written on every bind of an active row, so the stored key holds the normalized
            // number of the last active row bound.
            NotificationHelper.getInstance().getStorageService().setKeyValue("ACTIV_ROAMING_NUMBER", normalizePhoneNumber)
            holder.checkImageView.visibility = View.VISIBLE
        } else {
            holder.checkImageView.visibility = View.GONE
        }

        holder.checkImageView.isShown
        holder.itemView.setOnClickListener {
            // The position is captured at bind time; since the list changes only through
            // setRoamingContacts, which rebinds every row, it stays current.
            itemClickListener?.onItemClick(position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RoamingViewHolder {
        val item = RoamingRecyclerItem(context)
        return RoamingViewHolder(item)
    }

    fun setRoamingContacts(roamingContacts: List<ZangiRoamingNumber>) {
        this.roamingContacts.clear()
        this.roamingContacts.addAll(roamingContacts)
        notifyDataSetChanged()
    }

    override fun getItemCount() = roamingContacts.size

    /**
     * Looks up the three child views once; each must already exist on the RoamingRecyclerItem or
     * construction throws.
     */
    class RoamingViewHolder(itemView: RoamingRecyclerItem) : RecyclerView.ViewHolder(itemView) {
        val numberText: TextView = itemView.roamingNumber!!
        val countryText: TextView = itemView.roamingCountry!!
        val checkImageView: ImageView = itemView.checkImage!!
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
