package com.zalrebex.zangi.adapter

import android.content.Context
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The group chat's member suggestions shown over the input while a mention is typed: each row is a
 * (name, number) pair. The list view is shown while the adapter has rows; a tap hands the pair to
 * the delegate.
 */
class FilterableContactsAdapter(
    private val context: Context?,
    private val items: List<Pair<String, String>>,
    listView: RecyclerView?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Delegate {
        fun onFilteredContactSelected(name: String, number: String)
    }

    private var delegate: Delegate? = null

    init {
        listView?.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context ?: parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val name = items[position].first
        val number = items[position].second
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = name
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = number
        holder.itemView.setOnClickListener { delegate?.onFilteredContactSelected(name, number) }
    }
}
