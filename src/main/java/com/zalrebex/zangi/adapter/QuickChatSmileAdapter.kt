/*
 * Shows a grid of 40dp smiley images, taking the list from the SmileyProvider once, at
 * construction. getItem returns the NumberedLabel at a position, so a click handler can read that
 * smiley's code.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.NumberedLabel
import com.zalrebex.zangi.utils.SmileyProvider

/**
 * The quick chat's smiley grid. Each item is a NumberedLabel whose label is the smiley's code and
 * whose count is its drawable.
 */
class QuickChatSmileAdapter(private val context: Context?, smileyProvider: SmileyProvider) : BaseAdapter() {

    private val smileys: List<NumberedLabel> = smileyProvider.getSmileys()

    override fun getCount(): Int = smileys.size

    override fun getItem(position: Int): NumberedLabel = smileys[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val imageView = convertView as? ImageView ?: ImageView(context ?: parent!!.context).apply {
            layoutParams = AbsListView.LayoutParams(40.dipToPxInt(), 40.dipToPxInt())
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // count is passed on as a drawable resource id; the image is set on every bind because a
        // recycled view still shows its previous smiley.
        imageView.setImageResource(smileys[position].count)
        return imageView
    }
}
