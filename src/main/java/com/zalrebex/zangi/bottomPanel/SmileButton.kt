/*
 * Draws a single icon inside bounds set by its host and reports touch-downs within those bounds.
 * The host must call setBounds, draw and handleTouch itself. The current state picks the icon and
 * a horizontal shift, and it is passed to the listener on each click. The listener is held weakly,
 * so the button does not keep it alive.
 */
package com.zalrebex.zangi.bottomPanel

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.DrawableCache
import java.lang.ref.WeakReference

class SmileButton {
    private var icon: Drawable? = null
    private var listenerRef: WeakReference<SmileButtonListener>? = null
    private val bounds = Rect()
    /**
     * Starts as SMILE, which matches the icon chosen in init.
     */
    private var currentState = SmileButtonState.SMILE
    private var offsetX = 0

    init {
        icon = DrawableCache.emotionsButtonDrawable
    }

    fun getState(): SmileButtonState {
        return currentState
    }

    fun draw(canvas: Canvas) {
        // Only the horizontal edges are shifted, so the icon moves left by offsetX and keeps its
        // width.
        icon?.setBounds(bounds.left - offsetX, bounds.top, bounds.right - offsetX, bounds.bottom)
        icon?.draw(canvas)
    }

    fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.left = left
        bounds.right = right
        bounds.top = top
        bounds.bottom = bottom
    }

    fun handleTouch(event: MotionEvent?): Boolean {
        // Edges are inclusive, and only ACTION_DOWN counts. The touch is consumed even when the
        // weakly held listener has already been cleared.
        if (event != null && event.action == MotionEvent.ACTION_DOWN && bounds.left <= event.x && bounds.right >= event.x && bounds.top <= event.y && bounds.bottom >= event.y) {
            listenerRef?.get()?.onSmileButtonClick(currentState)
            return true
        }
        return false
    }

    fun setListener(listener: WeakReference<SmileButtonListener>?) {
        this.listenerRef = listener
    }

    fun setState(value: SmileButtonState) {
        currentState = value
        when {
            value == SmileButtonState.SMILE -> {
                icon = DrawableCache.emotionsButtonDrawable
                offsetX = 0
            }
            value == SmileButtonState.KEYBOARD -> {
                icon = DrawableCache.chatKeyboardDrawable
                // KEYBOARD is the only state that shifts the icon, by 5 dp to the left.
                offsetX = dipToPxInt(5)
            }
            value == SmileButtonState.CLEAR -> {
                icon = DrawableCache.clearSearchDrawable
                offsetX = 0
            }
            else -> {
                // NONE reaches this branch, so draw paints nothing.
                icon = null
                offsetX = 0
            }
        }
    }
}
