/*
 * Builds the edit bar shown above the message input: an accent line, an "edit" title over the
 * message text, and a close button. setEditText shows the text on one line, cut off with an
 * ellipsis at the end, and records the emoji result the sheet reads for the bar's height. The bar
 * sets no click handler of its own; the sheet reaches the button through editCancel.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.dipToPxInt

/**
 * The bar above the message input while a sent message is edited: the old text, and a cancel
 * button whose click the sheet handles.
 */
class EditView(context: Context) : LinearLayout(context) {

    /**
     * Whether the edited text holds an emoji; the sheet then gives the bar more height.
     */
    var isEmojy: Boolean = false
        /**
         * Only setEditText sets it, from the result of the emoji parse.
         */
        private set

    /**
     * Set once in init and never cleared, so it is non-null once the bar exists.
     */
    var editCancel: View? = null
        private set

    private val messageView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val line = View(context)
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(line, LayoutParams(dipToPxInt(2), LayoutParams.MATCH_PARENT).apply { setMargins(dipToPxInt(12), dipToPxInt(4), dipToPxInt(8), dipToPxInt(4)) })

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        val titleView = TextView(context)
        titleView.setText(R.string.edit)
        titleView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        titleView.textSize = 14f
        messageView.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        messageView.textSize = 14f
        messageView.setSingleLine()
        messageView.ellipsize = TextUtils.TruncateAt.END
        texts.addView(titleView)
        texts.addView(messageView)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        val cancel = ImageView(context)
        cancel.setImageResource(R.drawable.ic_close_action)
        cancel.setPadding(dipToPxInt(10), dipToPxInt(10), dipToPxInt(10), dipToPxInt(10))
        addView(cancel, LayoutParams(dipToPxInt(40), dipToPxInt(40)))
        // The button is exposed instead of wired, so the sheet attaches its own cancel handling.
        editCancel = cancel
    }

    fun setEditText(text: String) {
        // The parse result sets the flag; the StringBuilder it fills is not used afterwards.
        isEmojy = SmileGetterItem.parseEmojisResult(text, StringBuilder())
        messageView.text = text
    }
}
