/*
 * Text field that reports paste actions, pre-IME key events and repeated long-press cancels to one
 * registered listener, while still running the default EditText handling for each.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.view.KeyEvent
import android.widget.EditText

class PasteEditText(context: Context) : EditText(context) {
    private var mOnCutCopyPasteListener: OnCutCopyPasteListener? = null
    private var count = 0


    interface OnCutCopyPasteListener {
        fun onPaste2()
        fun onKeyPreIme2(keyCode: Int, event: KeyEvent)
        fun onLongPressCancel()
    }

    private fun onPaste() {
        mOnCutCopyPasteListener?.onPaste2()
    }

    /**
     * The first call only sets count to 1; every later call notifies onLongPressCancel, since
     * count is reset to 0 and then set back to 1.
     */
    override fun cancelLongPress() {
        if (count == 1) {
            mOnCutCopyPasteListener?.onLongPressCancel()
            count = 0
        }
        count = 1
        super.cancelLongPress()
    }

    fun editTextPasteListenerHelper(listener: OnCutCopyPasteListener) {
        mOnCutCopyPasteListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        mOnCutCopyPasteListener?.onKeyPreIme2(keyCode, event)
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // The default action runs before the listener hears of a paste.
        val t = super.onTextContextMenuItem(id)
        if (id == android.R.id.paste) {
            onPaste()
        }
        return t
    }
}
