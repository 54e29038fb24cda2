/*
 * Looks up a value by its code in a fixed map; unknown codes give null.
 */
package com.zalrebex.zangi.utils

open class MapLookup<in T, out V>(private val valueMap: Map<T, V>) {
    fun fromCode(t: T): V? = getValue(t)

    fun getValue(t: T): V? {
        return valueMap[t]
    }
}
