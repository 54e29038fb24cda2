/*
 * A Handler bound to the given Looper that adds no behaviour.
 */
package com.zalrebex.zangi.screens.sms

import android.os.Handler
import android.os.Looper

internal class MessageHandler(looper: Looper) : Handler(looper)
