/*
 * ArrayList kept in ascending order by insertSorted, which appends an item and then swaps it left
 * past every larger one.
 */
package com.zalrebex.zangi.core.utils

import java.util.Collections

class SortedList<T> : ArrayList<T>() {
    override val size: Int
        get() = super.size

    fun insertSorted(o: T) {
        add(o)
        val comparable = o as Comparable<T>
        var i = size - 1
        // Stops at an equal element, so equal items keep insertion order; an item that is not
        // Comparable throws ClassCastException.
        while (i > 0 && comparable.compareTo(this[i - 1]) < 0) {
            Collections.swap(this, i - 1, i)
            --i
        }
    }

    override fun removeAt(index: Int): T {
        return super.removeAt(index)
    }
}
