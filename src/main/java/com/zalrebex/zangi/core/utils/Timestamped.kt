package com.zalrebex.zangi.core.utils

/**
 * Implemented by objects that carry a creation time as a Long.
 */
interface Timestamped {
    fun getCreateTime(): Long
    fun setCreateTime(createTime: Long)
}
