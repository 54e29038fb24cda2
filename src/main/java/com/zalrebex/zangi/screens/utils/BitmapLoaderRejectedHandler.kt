package com.zalrebex.zangi.screens.utils

import com.zalrebex.zangi.MainApplication
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor

/**
 * Takes the bitmap decodes that BitmapLoader's pool refuses (it refuses only once shut down) and
 * runs them on the app's shared background pool, so no image is lost.
 */
class BitmapLoaderRejectedHandler private constructor() : RejectedExecutionHandler {

    override fun rejectedExecution(task: Runnable, executor: ThreadPoolExecutor) {
        MainApplication.getBackgroundExecutor().execute(task)
    }

    companion object {
        private val instance = BitmapLoaderRejectedHandler()

        fun getInstance(): BitmapLoaderRejectedHandler = instance
    }
}
