/*
 * Declares one callback that reports an item's position on removal.
 */
package com.zalrebex.zangi.adapter

interface PositionCallback {
    fun onItemRemoved(position: Int)
}
