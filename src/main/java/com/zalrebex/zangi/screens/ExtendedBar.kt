package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.sms.BarButton

/**
 * The action bar shown over the chat list while chats are selected: a close button, the number
 * selected, and one button per entry of buttons (BarButton value to icon). A tap reports the
 * button's index to the delegate: 0 for close, then 1 to 6 for mute, unmute, pin, unpin, delete
 * and menu. A key names the selection's state and its icon the action: the key UNPIN (nothing
 * selected is pinned) carries the pin icon and pins.
 */
class ExtendedBar(context: Context, buttons: LinkedHashMap<Int, Int>) : LinearLayout(context) {

    interface ExtendedBarListener {
        fun buttonsClick(index: Int)
    }

    val countOfSelectionTextView = TextView(context)
    private var delegate: ExtendedBarListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 56.dipToPxInt())

        addView(button(R.drawable.ic_arrow_back, 0))
        countOfSelectionTextView.setTextColor(Color.WHITE)
        countOfSelectionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        addView(countOfSelectionTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        BUTTON_ORDER.forEachIndexed { position, tag ->
            buttons[tag.value]?.let { icon ->
                addView(button(icon, position + 1).apply { this.tag = tag.value })
            }
        }
    }

    private fun button(icon: Int, index: Int) = ImageView(context).apply {
        setImageResource(icon)
        scaleType = ImageView.ScaleType.CENTER
        layoutParams = LayoutParams(48.dipToPxInt(), LayoutParams.MATCH_PARENT)
        setOnClickListener { delegate?.buttonsClick(index) }
    }

    fun setDelegate(delegate: ExtendedBarListener?) {
        this.delegate = delegate
    }

    fun setCount(count: String) {
        countOfSelectionTextView.text = count
    }

    fun getItemByTag(tag: Int): View? = findViewWithTag(tag)

    fun isShowInfoOrCopyOrReplyOrPinnedButton(show: Boolean, tag: Int) {
        getItemByTag(tag)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        private val BUTTON_ORDER = listOf(
            BarButton.MUTE_MESSAGE_BUTTON, BarButton.UNMUTE_MESSAGE_BUTTON, BarButton.UNPIN_MESSAGE_BUTTON,
            BarButton.PIN_MESSAGE_BUTTON, BarButton.DELETE_MESSAGE_BUTTON, BarButton.MENU_MESSAGE_BUTTON
        )
    }
}
