package com.zalrebex.zangi.screens.settings.more.settings

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * Shows each ServiceItem's name in a ServiceAdapterItemView row. Tapping a row hands that row's
 * item to a ScreenTabSelectionListener. A null list gives zero rows.
 */
class ServicesAdapter(private val items: ArrayList<ServiceItem>?) : RecyclerView.Adapter<ServicesAdapter.ServiceViewHolder>() {

    var listener: ScreenTabSelectionListener? = null

    override fun onBindViewHolder(serviceViewHolder: ServiceViewHolder, position: Int) {
        // With a null list, getItemCount is 0. The early return leaves the row untouched if
        // binding still happens.
        val list: ArrayList<ServiceItem> = items ?: return
        serviceViewHolder.serviceName?.text = list[position].name

        serviceViewHolder.itemView.setOnClickListener {
            // The list is read when the tap happens, at the position captured when the row bound.
            listener?.onItemSelected(list[position])
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ServiceViewHolder {
        val serviceAdapterItemView = ServiceAdapterItemView(viewGroup.context)
        return ServiceViewHolder(serviceAdapterItemView)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    inner class ServiceViewHolder(itemView: ServiceAdapterItemView): RecyclerView.ViewHolder(itemView){
        val serviceName: SimpleTextView? = itemView.getServiceName()
    }
}
