/*
 * Shared dialog button handler that cancels the dialog, firing its cancel listener.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
