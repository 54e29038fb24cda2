package com.zalrebex.zangi.core.utils

/**
 * Implemented by objects that carry a creation time as a Long.
 */
interface Timestamped {
    var createTime: Long
}
