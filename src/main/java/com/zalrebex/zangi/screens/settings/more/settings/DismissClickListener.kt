/*
 * Dialog click listener that only dismisses the dialog it is attached to; it holds no state, so
 * one shared INSTANCE can serve every caller.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.DialogInterface

    internal class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, which: Int) {
            dialogInterface.dismiss()
        }
        companion object {
            val INSTANCE = DismissClickListener()
        }
    }
