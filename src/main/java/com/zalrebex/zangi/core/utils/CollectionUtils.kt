package com.zalrebex.zangi.core.utils

object CollectionUtils {

    /** The first item that passes the test, or null. */
    @JvmStatic
    fun <T> findFirst(items: Collection<T>, predicate: Predicate<T>): T? {
        for (item in items) {
            if (predicate.test(item)) {
                return item
            }
        }
        return null
    }

    /** The items ranked above 0, in their order; empty as soon as one is ranked below 0. */
    @JvmStatic
    fun <T> filterByRank(items: List<T>, function: RankFunction<T>): List<T> {
        val result = ArrayList<T>()
        for (item in items) {
            val rank = function.rank(item)
            if (rank < 0) {
                return ArrayList()
            }
            if (rank > 0) {
                result.add(item)
            }
        }
        return result
    }
}
