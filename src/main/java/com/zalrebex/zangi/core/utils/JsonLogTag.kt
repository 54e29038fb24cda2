/*
 * Gives the fixed log tag JsonUtils uses when logging failures.
 */
package com.zalrebex.zangi.core.utils

object JsonLogTag {
    fun getTag(): String = "Json"
}
