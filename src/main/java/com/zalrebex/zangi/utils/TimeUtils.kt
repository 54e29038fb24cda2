package com.zalrebex.zangi.utils

object TimeUtils {

    /** Whether a message of that time may still be deleted for everyone. */
    @JvmStatic
    fun isDeletableEverywhere(time: Long): Boolean = TimeFormatter.isRecent(time)
}
