package com.zalrebex.zangi.utils

object SmsSendHelper {

    /** Told whether the invitation text messages went out. */
    interface SmsSendListener {
        fun onSmsSendEvent(success: Boolean)
    }
}
