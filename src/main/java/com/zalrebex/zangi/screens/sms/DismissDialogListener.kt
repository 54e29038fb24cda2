package com.zalrebex.zangi.screens.sms

import android.content.DialogInterface

/** DialogInterface.OnClickListener that takes no action of its own. */
internal object DismissDialogListener : DialogInterface.OnClickListener {
    /**
     * Body left empty; AlertDialog buttons dismiss the dialog on their own.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
