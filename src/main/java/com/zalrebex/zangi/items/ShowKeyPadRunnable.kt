/*
 * Deferred keyboard step posted by InfoNumberItem.showKeyPad: it optionally focuses the view,
 * moves an EditText's cursor to the end, then requests the soft keyboard implicitly.
 */
package com.zalrebex.zangi.items

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

internal class ShowKeyPadRunnable(
    private val focus: Boolean,
    private val view: View,
    private val manager: InputMethodManager
) : Runnable {

    override fun run() {
        if (focus) {
            view.requestFocus()
        }
        if (view is EditText) {
            view.setSelection((view as EditText).text.length)
        }
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
