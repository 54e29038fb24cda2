/*
 * Hands a block to the main thread's handler or to one of MainApplication's executors.
 * runOnMainThread runs the block at once when already on the main thread, and runOffMainThread
 * runs it at once when not on it; the other helpers always queue.
 */
package com.zalrebex.zangi.core.utils

import android.os.Looper
import com.zalrebex.zangi.MainApplication

fun runOnMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        MainApplication.getMainHandler().post { block() }
    }
}

fun runDelayedOnMainThread(block: () -> Unit, delayed: Long) {
    // Posts twice: after the delay, the block is queued again behind whatever is already waiting
    // on the main handler.
    MainApplication.getMainHandler().postDelayed({ MainApplication.getMainHandler().post { block() } }, delayed)
}

fun runDelayedSeconds(block: () -> Unit, delayed: Long) {
    // The delay is in seconds, so 2 becomes 2000 ms.
    MainApplication.getMainHandler().postDelayed({ block() }, delayed * 1000)
}

fun runOnSerialThread(block: () -> Unit) {
    MainApplication.getSerialExecutor().execute { block() }
}

fun runOnSecondaryThread(block: () -> Unit) {
    MainApplication.getSecondaryExecutor().execute { block() }
}

fun runOnWorkerThread(block: () -> Unit) {
    MainApplication.getBackgroundExecutor().execute { block() }
}

fun runOnBackgroundThread(block: () -> Unit) {
    MainApplication.getBackgroundExecutor().execute { block() }
}

fun runOffMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        MainApplication.getBackgroundExecutor().execute { block() }
    } else {
        block()
    }
}
