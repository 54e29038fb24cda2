package com.zalrebex.zangi.core.utils

/**
 * Ranks one item of a search: above 0 keeps it, 0 drops it, below 0 stops the whole search.
 */
interface RankFunction<T> {
    fun rank(item: T): Int
}
