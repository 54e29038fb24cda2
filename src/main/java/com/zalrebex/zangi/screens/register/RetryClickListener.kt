/*
 * Dialog button handler that sends the verify-code request again through the callback's fragment,
 * with the same request type.
 */
package com.zalrebex.zangi.screens.register

import android.content.DialogInterface

internal class RetryClickListener(val verifyCallback: VerifyCallback) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        verifyCallback.fragment.requestVerifyCode(verifyCallback.requestType, true)
    }
}
