/*
 * Shared button handler that only dismisses the dialog; it performs no leaving itself.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.content.DialogInterface

internal object ConfirmLeaveListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
