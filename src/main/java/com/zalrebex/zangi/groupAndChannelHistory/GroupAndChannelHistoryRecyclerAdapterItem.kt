/*
 * Defines one row view for a list of group and channel history entries: a text line with an
 * optional icon and a thin divider beneath it. The row is built once in init. configureItem then
 * restyles it for each GroupAndChannelHistoryItem according to its ItemType, so the same view can
 * be reused for section titles and for ordinary entries.
 */
package com.zalrebex.zangi.groupAndChannelHistory

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

class GroupAndChannelHistoryRecyclerAdapterItem(context: Context) : RelativeLayout(context) {

    /**
     * configureItem reads the type from the item passed in, not from this property.
     */
    var type: ItemType? = null

    enum class ItemType {
        NONE, TITLE_CHANNEL, TITLE_GROUP, ITEM_CHANNEL, ITEM_CHANNEL_PAID, ITEM_GROUP
    }

    private lateinit var textView: TextView
    private lateinit var divider: View

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        createTextView()
        // Order matters: the divider is placed BELOW text_id, so the text view and its id must
        // exist first.
        createDivider()
    }

    private fun createDivider() {
        divider = View(context)
        // The divider is 1dp high and inset 16dp on the left only, matching the text view's 16dp
        // left padding.
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1.dipToPxInt())
        layoutParams.addRule(BELOW, R.id.text_id)
        layoutParams.leftMargin = 16.dipToPxInt()
        divider.layoutParams = layoutParams
        divider.setBackgroundResource(R.color.divider_color)
        addView(divider)
    }

    private fun createTextView() {
        textView = TextView(context)
        textView.id = R.id.text_id
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(0, 8.dipToPxInt(), 0, 8.dipToPxInt())
        textView.layoutParams = layoutParams
        textView.compoundDrawablePadding = 16.dipToPxInt()
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.minHeight = 40.dipToPxInt()
        textView.textSize = 16f
        textView.setPadding(16.dipToPxInt(), 0, 16.dipToPxInt(), 0)
        addView(textView)
    }

    fun configureItem(item: GroupAndChannelHistoryItem?, position: Int) {
        // A null item returns at once and leaves the row showing whatever it was last configured
        // with.
        if (item == null) return

        when (item.type) {
            // Title rows get a gray background, a left icon and no divider, and return early so
            // the regular-row code below does not undo that.
            ItemType.TITLE_CHANNEL -> {
                setBackgroundResource(R.color.app_gray_6)
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_channel_icon_new_black, 0, 0, 0)
                textView.text = item.name
                divider.visibility = View.GONE
                return
            }
            ItemType.TITLE_GROUP -> {
                setBackgroundResource(R.color.app_gray_6)
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group_icon_new_black, 0, 0, 0)
                textView.text = item.name
                divider.visibility = View.GONE
                return
            }
            else -> {}
        }

        // Regular (non-title) rows: paid channels show a money icon on the right
        setBackgroundResource(0)
        // The background reset just above keeps a reused row that last showed a title from staying
        // gray.
        if (item.type == ItemType.ITEM_CHANNEL_PAID) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_attach_money, 0)
        } else {
            // Setting all four drawables to 0 also removes a left title icon or money icon left
            // from earlier use; NONE, ITEM_CHANNEL and ITEM_GROUP all end up here as plain rows.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        textView.text = item.name
        divider.visibility = View.VISIBLE
    }
}
