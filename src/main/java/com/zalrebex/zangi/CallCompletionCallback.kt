/*
 * Supplies a call-completion callback whose onResult ignores the boolean it receives.
 */
package com.zalrebex.zangi

import com.zalrebex.zangi.screens.sms.SmsConversationScreen

internal class CallCompletionCallback : SmsConversationScreen.BooleanCallback {
    override fun onResult(result: Boolean) {
    }
}
