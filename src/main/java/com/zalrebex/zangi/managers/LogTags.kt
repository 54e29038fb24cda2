package com.zalrebex.zangi.managers

/**
 * Tag of the start-up tasks' log lines.
 */
object LogTags {
    val tag: String = "PrepareManager"
}
