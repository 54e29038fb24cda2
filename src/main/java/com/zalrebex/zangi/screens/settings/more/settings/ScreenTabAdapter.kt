/*
 * Lists ScreenTabData entries as ScreenTabItem rows built in code and configures each row from its
 * data on bind. Taps go to the optional listener with the row's label text and the row itself.
 * They pass a one-second debounce first, shared by all rows through lastClickTime.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R

class ScreenTabAdapter(private val context: Context, private val items: ArrayList<ScreenTabData>?) :
    RecyclerView.Adapter<ScreenTabAdapter.ViewHolder>() {

    /**
     * Shared by every row, so a tap within 1000 ms of the last accepted tap on any row is dropped.
     * Example: a tap at 5000 ms is accepted, a tap at 5600 ms is ignored without moving the
     * window, and a tap at 6100 ms is accepted.
     */
    private var lastClickTime: Long = 0
    private var selectedFlag: Boolean? = null
    var listener: ItemClickListener? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items?.get(position)
        val itemView = holder.itemView as ScreenTabItem
        itemView.background = ContextCompat.getDrawable(
            context,
            R.drawable.list_item_or_button_click_riple_hover
        )

        // Each ScreenTabData field is passed through as is; selected comes from ScreenTabData,
        // where it is fixed at false.
        itemView.configureItem(item?.text, item?.textDesc, item?.iconRes, item?.textColor, item?.labelStyle, item?.selected)
        itemView.setOnClickListener {
            // Ignore taps that come within a second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return@setOnClickListener
            } else {
                lastClickTime = SystemClock.elapsedRealtime()
            }

            // The ScreenTabItem itself is passed as the AnimationControl. If itemText is null,
            // Kotlin's toString on null yields the string "null".
            listener?.onItemClicked(itemView.itemText?.text.toString(), itemView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = ScreenTabItem(context)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // items must be non-null once the adapter is attached, because !! throws
        // NullPointerException otherwise.
        return items!!.size
    }


    class ViewHolder(itemView: ScreenTabItem) : RecyclerView.ViewHolder(itemView)

}
