/*
 * Turns channel error codes into alert dialogs. handleChannelError compares an untyped code with
 * ordinals of ChannelRoomManager.ChannelErrorsEnum: password errors and low balance show a dialog,
 * and every other value is ignored. The low-balance dialog's button opens BuyCreditActivity.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.BuyCreditActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.utils.AlertDialogHelper

object ChannelErrorHandler {

    /**
     * Returns the object itself, so callers reaching it through instance share the same singleton.
     */
    val instance: ChannelErrorHandler
        get() = this

    fun handleChannelError(ctx: Context?, code: Any?) {
        // Without a context no dialog can be built, so the call does nothing.
        if (ctx == null) return
        // Matching uses equals against Int ordinals. Only a boxed Int works: passing the enum
        // constant itself, a Long, or null matches no branch and shows nothing.
        if (code == ChannelRoomManager.ChannelErrorsEnum.ROOM_NOT_FOUND.ordinal ||
            code == ChannelRoomManager.ChannelErrorsEnum.USER_BLOCKED.ordinal ||
            code == ChannelRoomManager.ChannelErrorsEnum.PERMISSION_DENIED.ordinal ||
            code == ChannelRoomManager.ChannelErrorsEnum.PARAMETER_MISMATCH.ordinal ||
            code == ChannelRoomManager.ChannelErrorsEnum.ROOM_IS_NOT_PAID.ordinal
        ) {
            // No dialog is shown for these errors
        } else if (code == ChannelRoomManager.ChannelErrorsEnum.NOT_ENOUGH_BALANCE.ordinal) {
            showNotEnoughBalanceDialog(ctx)
        } else if (code == ChannelRoomManager.ChannelErrorsEnum.INCORRECT_VERIFY_CODE.ordinal) {
            // INCORRECT_VERIFY_CODE and INCORRECT_PASSWORD both lead to this same invalid-password
            // dialog.
            showInvalidPasswordDialog(ctx)
        } else if (code == ChannelRoomManager.ChannelErrorsEnum.BILLING_ERROR.ordinal) {
            // No dialog is shown for this error
        } else if (code == ChannelRoomManager.ChannelErrorsEnum.NICKNAME_IN_USE.ordinal) {
            // No dialog is shown for this error
        } else if (code == ChannelRoomManager.ChannelErrorsEnum.INCORRECT_PASSWORD.ordinal) {
            showInvalidPasswordDialog(ctx)
        }
    }

    private fun showInvalidPasswordDialog(context: Context) {
        AlertDialogHelper.showSingleButtonDialog(
            context,
            R.string.invalid_passweord,
            R.string.invalide_pass_channel, R.string.ok, null, true
        )
    }

    private fun showNotEnoughBalanceDialog(context: Context) {
        AlertDialogHelper.showSingleButtonDialog(
            context,
            R.string.not_enough_balance,
            R.string.not_enough_balance_message,
            R.string.not_enough_balance_btn_text,
            BuyCreditClickListener,
            true
        )
    }

    internal object BuyCreditClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val intent = Intent(MainApplication.context, BuyCreditActivity::class.java)
            // The application context is not an Activity, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MainApplication.context.startActivity(intent)
        }
    }
}
