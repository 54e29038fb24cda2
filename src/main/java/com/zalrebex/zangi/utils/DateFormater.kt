package com.zalrebex.zangi.utils

/**
 * The time of a message status line; FastDateUtils formats it.
 */
object DateFormater {

    @JvmStatic
    fun formatTime(time: Long, style: String): String = FastDateUtils.formatTime(time, style)
}
