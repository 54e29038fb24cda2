/*
 * Every level method logs to Logcat first and then hands writeToFile a one-letter level, which
 * appends one timestamped line, plus any stack trace, under the object's lock. Day files are named
 * by dayFormat's three-letter English weekday, so today's file path, tomorrow's deletion and the
 * clean-ups all agree on names. SimpleDateFormat is not thread-safe, which is why each format call
 * runs inside synchronized(this).
 */
package com.zalrebex.zangi.core.utils

import android.util.Log
import com.zalrebex.zangi.MainApplication
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Writes to the Android log and, when AppConstants.isWriteLogToFile is on, also appends each line
 * to the log file of the current day of the week. Seven files rotate: the file of tomorrow's
 * weekday is a week old and is deleted at start.
 */
object Logger {

    private const val LOG_FOLDER = "logs"
    private const val LOG_EXTENSION = ".txt"
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; clearOversizedLogs deletes only files strictly larger
     * than this.
     */
    private const val MAX_LOG_SIZE = 10L * 1024 * 1024

    private val lineFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Locale.US keeps the weekday names, such as "Mon", the same on any device language, so a
     * day's file is always found again as logs/Mon.txt.
     */
    private val dayFormat = SimpleDateFormat("EEE", Locale.US)

    @JvmStatic
    fun info(tag: String?, message: String?) {
        // toString turns a null message into "null", since Log needs non-null message text.
        Log.i(tag, message.toString())
        writeToFile("I", tag, message, null)
    }

    @JvmStatic
    fun i(tag: String?, message: String?) = info(tag, message)

    /**
     * Parts are joined with no separator: ("id=", 5, null) gives "id=5null".
     */
    @JvmStatic
    fun infoJoined(tag: String?, vararg parts: Any?) = info(tag, parts.joinToString(""))

    @JvmStatic
    fun infoWithThrowable(tag: String?, message: String?, throwable: Throwable?) {
        Log.i(tag, message.toString(), throwable)
        writeToFile("I", tag, message, throwable)
    }

    @JvmStatic
    fun error(tag: String?, message: String?) {
        Log.e(tag, message.toString())
        writeToFile("E", tag, message, null)
    }

    @JvmStatic
    fun e(tag: String?, message: String?) = error(tag, message)

    @JvmStatic
    fun errorWithThrowable(tag: String?, message: String?, throwable: Throwable?) {
        Log.e(tag, message.toString(), throwable)
        writeToFile("E", tag, message, throwable)
    }

    @JvmStatic
    fun debug(tag: String?, message: String?) {
        Log.d(tag, message.toString())
        writeToFile("D", tag, message, null)
    }

    @JvmStatic
    fun d(tag: String?, message: String?) = debug(tag, message)

    @JvmStatic
    fun debugWithThrowable(tag: String?, message: String?, throwable: Throwable?) {
        Log.d(tag, message.toString(), throwable)
        writeToFile("D", tag, message, throwable)
    }

    @JvmStatic
    fun warn(tag: String?, message: String?) {
        Log.w(tag, message.toString())
        writeToFile("W", tag, message, null)
    }

    @JvmStatic
    fun verbose(tag: String?, message: String?) {
        Log.v(tag, message.toString())
        writeToFile("V", tag, message, null)
    }

    /** The file that today's lines go to. */
    @JvmStatic
    fun getLogFilePath(): String = getNamedLogFilePath(synchronized(this) { dayFormat.format(Date()) })

    /**
     * A name of "Mon" gives <filesDir>/logs/Mon.txt; the folder is created if missing.
     */
    @JvmStatic
    fun getNamedLogFilePath(name: String): String = File(logFolder(), name + LOG_EXTENSION).absolutePath

    /** Deletes the file of tomorrow's weekday, which holds the lines of six days ago. */
    @JvmStatic
    fun deleteTomorrowLog() {
        val tomorrow = Calendar.getInstance()
        // Adding to DAY_OF_YEAR rolls over the year end, so the last day of a year still yields
        // the next weekday's name.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1)
        File(getNamedLogFilePath(synchronized(this) { dayFormat.format(tomorrow.time) })).delete()
    }

    @JvmStatic
    fun clearOversizedLogs() {
        // listFiles returns null when the folder can't be listed, and the safe calls then make
        // this a no-op.
        logFolder().listFiles()?.filter { it.length() > MAX_LOG_SIZE }?.forEach { it.delete() }
    }

    /** Deletes every log file; logging goes on into a new file. */
    @JvmStatic
    fun clearUpcomingLogs() {
        // Holding the same lock as writeToFile keeps a deletion from landing in the middle of an
        // append; the next write opens a fresh file.
        synchronized(this) {
            logFolder().listFiles()?.forEach { it.delete() }
        }
    }

    private fun logFolder(): File {
        // Checked on every call, so a folder removed in between is made again before the next
        // FileWriter opens.
        val folder = File(MainApplication.getContext().filesDir, LOG_FOLDER)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return folder
    }

    private fun writeToFile(level: String, tag: String?, message: String?, throwable: Throwable?) {
        // With file logging off, only Logcat gets the line.
        if (!AppConstants.isWriteLogToFile) {
            return
        }
        // Serializes appends from all threads so lines don't interleave; getLogFilePath takes the
        // same lock again, which a monitor allows.
        synchronized(this) {
            try {
                // Opened in append mode and closed after each line; the line reads as timestamp,
                // then " E/Tag: message".
                FileWriter(getLogFilePath(), true).use { writer ->
                    writer.append(lineFormat.format(Date())).append(' ').append(level).append('/')
                            .append(tag).append(": ").append(message).append('\n')
                    if (throwable != null) {
                        writer.append(Log.getStackTraceString(throwable)).append('\n')
                    }
                }
            } catch (ex: Exception) {
                // Write failures go straight to Log rather than through Logger, which would call
                // writeToFile again.
                Log.e("Logger", "Cannot write log file", ex)
            }
        }
    }
}
