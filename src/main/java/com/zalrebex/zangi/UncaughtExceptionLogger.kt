/*
 * Crash handler installed by MainApplication.onCreate. It logs the throwable and each stack frame,
 * releases audio tracks and posts a CRASH notification, then hands the crash to the handler that
 * was the default before it.
 */
package com.zalrebex.zangi

import com.zalrebex.zangi.core.managers.AudioRecordManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId

class UncaughtExceptionLogger(private val handler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Logger.e(MainApplication.getTag(), "\n!!!!!!!!!!Crash!!!!!!!!!\n")
        Logger.e(MainApplication.getTag(), throwable.toString())
        Logger.e(MainApplication.getTag(), throwable.message)

        for (e in throwable.stackTrace) {
            Logger.e(MainApplication.getTag(), e.className + " " + e.methodName + " " + e.lineNumber + "\n")
        }

        // These run before delegating, because the default handler usually ends the process.
        AudioRecordManager.releaseAudioTracks()
        NotificationCenter.postNotification(NotificationId.CRASH, null)
        handler!!.uncaughtException(thread, throwable)
    }
}
