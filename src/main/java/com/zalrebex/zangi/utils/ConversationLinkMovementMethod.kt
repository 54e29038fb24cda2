package com.zalrebex.zangi.utils

import android.graphics.Rect
import android.text.Layout
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import com.zalrebex.zangi.callui.LinkClickListener
import java.lang.ref.WeakReference

/**
 * Finds the link under a touch on a message text that the bubble draws itself, and reports a tap
 * on it to the listener with the URL and the message position.
 */
class ConversationLinkMovementMethod private constructor(view: View?, private val position: Int,
                                                         private val listener: LinkClickListener?) : LinkMovementMethod() {

    private val viewRef = WeakReference(view)

    /**
     * left and top place the text layout in the view; touches outside bounds are not the text's.
     * True when the touch is on a link, so that the view keeps the gesture.
     */
    fun handleTouch(left: Int, top: Int, layout: Layout?, spannable: Spannable?, event: MotionEvent, bounds: Rect?): Boolean {
        if (layout == null || spannable == null) {
            return false
        }
        val x = event.x.toInt()
        val y = event.y.toInt()
        if (bounds != null && !bounds.contains(x, y)) {
            return false
        }
        val line = layout.getLineForVertical(y - top)
        val offset = layout.getOffsetForHorizontal(line, (x - left).toFloat())
        val span = spannable.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull() ?: return false
        if (event.action == MotionEvent.ACTION_UP) {
            val view = viewRef.get()
            if (span is URLSpan && listener != null && view != null) {
                listener.onLinkClick(view, span.url, position)
            } else if (view != null) {
                span.onClick(view)
            }
        }
        return true
    }

    companion object {
        @JvmStatic
        fun create(view: View?, position: Int, listener: LinkClickListener?): MovementMethod =
                ConversationLinkMovementMethod(view, position, listener)
    }
}
