/*
 * Receives key presses and text changes from ZTextField; onKey's result becomes the field's
 * onKeyDown return value.
 */
package com.zalrebex.zangi.socios.components

import android.view.KeyEvent

interface ZTextFieldDelegate {
    fun onKey(keyCode: Int, event: KeyEvent?): Boolean
    fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int)
}
