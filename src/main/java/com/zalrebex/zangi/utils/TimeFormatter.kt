package com.zalrebex.zangi.utils

import android.content.Context
import android.text.format.DateUtils
import com.zalrebex.zangi.MainApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Times of messages and calls as the screens show them. The time-of-day format follows the
 * device's 12/24-hour setting; reset() drops it after a date, time or zone change.
 */
object TimeFormatter {

    /** How long a message can still be edited or deleted for everyone. */
    private val RECENT_PERIOD = TimeUnit.HOURS.toMillis(24)

    private var timeFormat: SimpleDateFormat? = null

    @JvmStatic
    fun reset() {
        synchronized(this) {
            timeFormat = null
        }
    }

    @JvmStatic
    fun is12HourFormat(): Boolean = !android.text.format.DateFormat.is24HourFormat(MainApplication.getContext())

    /** "3:07 PM" or "15:07". */
    @JvmStatic
    fun formatTime(time: Long, context: Context?): String {
        synchronized(this) {
            val format = timeFormat ?: SimpleDateFormat(if (is12HourFormat()) "h:mm a" else "HH:mm", Locale.getDefault())
            timeFormat = format
            return format.format(Date(time))
        }
    }

    @JvmStatic
    fun formatMessageTime(time: Long, context: Context?): String = formatTime(time, context)

    @JvmStatic
    fun formatTimeWithContext(time: Long, context: Context?): String = formatTime(time, context)

    /** The header of a day in a conversation: "Today", "Yesterday", else the date. */
    @JvmStatic
    fun formatSectionDate(context: Context, time: Long): String {
        val now = System.currentTimeMillis()
        return if (DateUtils.isToday(time) || DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString()
        } else {
            DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
        }
    }

    @JvmStatic
    fun getDateLabel(context: Context, time: Long): String = formatSectionDate(context, time)

    /** "0:07", "12:30" or "1:02:03" for a duration in milliseconds. */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        val totalSeconds = Math.max(0L, millis / 1000)
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.US, "%d:%02d", minutes, seconds)
    }

    @JvmStatic
    fun isRecent(time: Long): Boolean = System.currentTimeMillis() - time < RECENT_PERIOD
}
