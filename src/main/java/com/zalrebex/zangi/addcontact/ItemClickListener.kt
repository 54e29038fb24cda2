/*
 * Receives a clicked row view with its position, and keypad-open requests.
 */
package com.zalrebex.zangi.addcontact

import android.view.View

interface ItemClickListener {
    fun onClick(position: Int, view: View)
    fun openKeyPad(view: View)
}
