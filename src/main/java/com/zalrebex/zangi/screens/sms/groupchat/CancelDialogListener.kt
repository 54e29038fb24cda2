package com.zalrebex.zangi.screens.sms.groupchat

import android.app.Dialog
import android.content.DialogInterface

/**
 * The cancel button of a confirmation dialog: it only closes the dialog.
 */
class CancelDialogListener(private val dialog: Dialog) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, which: Int) {
        dialog.cancel()
    }
}
