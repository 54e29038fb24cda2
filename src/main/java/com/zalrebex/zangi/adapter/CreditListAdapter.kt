/*
 * Shows credit list entries, each row a PaidAndCreditListItemView filled from one item plus the
 * adapter's current highlight and filter text.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.PaidAndCreditListItemView

class CreditListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read once when the adapter is built and passed to every row view it creates, so a later RTL
     * change does not reach this adapter's rows.
     */
    private val creditMode = RtlUtils.isRtl
    /**
     * Only setting items redraws rows. Setting highlightText or filterText does not, so set those
     * before items.
     */
    var items: List<CreditListInoItem>? = null
        set(items) {
            field = items
            notifyDataSetChanged()
        }
    var highlightText: String? = null
    var filterText: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(PaidAndCreditListItemView(context, creditMode))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val creditItem = items?.get(position)
        val view = holder.itemView as PaidAndCreditListItemView
        view.configurationCreditItem(creditItem, highlightText, filterText)
    }

    override fun getItemCount(): Int {
        // A null item list counts as zero rows.
        return items?.size ?: 0
    }
}
