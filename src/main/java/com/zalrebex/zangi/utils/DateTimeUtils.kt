package com.zalrebex.zangi.utils

import android.content.Context

/**
 * The times of the conversation bubbles; TimeFormatter formats them.
 */
object DateTimeUtils {

    @JvmStatic
    fun getTimeForConversation(time: Long, context: Context?): String = TimeFormatter.formatTime(time, context)

    @JvmStatic
    fun is12HourFormat(): Boolean = TimeFormatter.is12HourFormat()

    /** A media duration in milliseconds, as "1:05" or "1:02:03". */
    @JvmStatic
    fun millisToShortDHMS(millis: Long): String = TimeFormatter.formatDuration(millis)
}
