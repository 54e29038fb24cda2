/*
 * Lists languages in a RecyclerView, one padded 16sp TextView per row, and reports taps by
 * position to a PositionCallback. Each item must be a LanguageItem: the list is typed List<*> and
 * is cast only at bind time, so any other element throws ClassCastException there.
 */
package com.zalrebex.zangi.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.LanguageItem
import java.util.Locale

/**
 * The language list: each row shows its language's name in that language, and a tap hands the
 * row's position to the callback.
 */
class LanguageAdapter(private val callback: PositionCallback, private val items: List<*>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val textView = TextView(parent.context)
        textView.textSize = 16f
        textView.setPadding(16.dipToPxInt(), 14.dipToPxInt(), 16.dipToPxInt(), 14.dipToPxInt())
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(textView) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val code = (items[position] as LanguageItem).code
        // The name is shown in its own language and capitalised by that locale's rules, e.g. code
        // "fr" gives "français", then "Français".
        val locale = Locale(code)
        (holder.itemView as TextView).text = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
        holder.itemView.setOnClickListener(View.OnClickListener {
            // The position is read when the tap happens, not captured at bind, so it stays correct
            // after rows move; a holder that is no longer in the list (NO_POSITION) reports
            // nothing.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) callback.onItemRemoved(holder.adapterPosition)
        })
    }
}
