/*
 * Treats every worker progress callback as activity, resetting the manager's idle timeout.
 */
package com.zalrebex.zangi.core.FileWorker

internal object ProgressListener : (String, Int, Int) -> Unit {
    override fun invoke(id: String, currentPart: Int, progress: Int) {
        ZFileWorkerManager.refreashTimer()
    }

}
