package com.zalrebex.zangi.bottomPanel

import android.widget.EditText

/**
 * Puts the cursor of the input after its last character, once an appended smiley is in place.
 */
internal class SmileyCursorTask(private val input: EditText) : Runnable {
    override fun run() {
        input.setSelection(input.text?.length ?: 0)
    }
}
