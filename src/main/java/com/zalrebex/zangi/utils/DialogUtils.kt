package com.zalrebex.zangi.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * The dialogs of the contact picker, built as AlertDialogHelper builds the app's dialogs.
 */
object DialogUtils {

    @JvmStatic
    fun createAlertDialogBuilder(context: Context?): AlertDialog.Builder = AlertDialogHelper.createAlertBuilder(context)

    @JvmStatic
    fun getDialogWidth(): Int = AlertDialogHelper.getDialogWidth()

    @JvmStatic
    fun showMessage(context: Context?, message: String, cancelable: Boolean) =
            AlertDialogHelper.showZangiStringDialog(context, message, cancelable)
}
