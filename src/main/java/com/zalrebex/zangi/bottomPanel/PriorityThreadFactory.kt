/*
 * Gives the image loader's thread pool plain threads at normal priority.
 */
package com.zalrebex.zangi.bottomPanel

import java.util.concurrent.ThreadFactory

object PriorityThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable) =
        Thread(runnable).apply { priority = Thread.NORM_PRIORITY }
}
