/*
 * Binds a nullable list of PaidListInfoItem entries into rows built as PaidAndCreditListItemView.
 * Assigning items triggers a full notifyDataSetChanged. Each bind passes the entry together with
 * the current searchQuery and defaultLabel. A null list gives zero rows.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.screens.PaidAndCreditListItemView

class PaidListAdapter(private val context: Context): RecyclerView.Adapter<PaidListAdapter.PaidListViewHolder>() {
    var items: List<PaidListInfoItem>? = null
        set(itms) {
            field = itms
            notifyDataSetChanged()
        }
    /**
     * Read from RtlUtils.isRtl once per adapter and passed to every row view it creates.
     */
    private val isCompactLayout: Boolean = RtlUtils.isRtl
    /**
     * This does not rebind rows. Set it before items so that setter's notify applies the new
     * query.
     */
    var searchQuery: String? = null
    var defaultLabel: String = ""

    override fun onBindViewHolder(holder: PaidListViewHolder, position: Int) {
        val view = holder.itemView as PaidAndCreditListItemView
        // With a null list getItemCount returns 0, so binding only runs on a non-null list and
        // position stays within its size.
        val item = items?.get(position)
        view.configurationPaidItem(item, searchQuery, defaultLabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaidListViewHolder {
        val view = PaidAndCreditListItemView(context, isCompactLayout)
        return PaidListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    class PaidListViewHolder(itemView: PaidAndCreditListItemView): RecyclerView.ViewHolder(itemView)
}
