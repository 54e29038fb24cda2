/*
 * Looks values up by code and gives null for unknown codes.
 */
package com.zalrebex.zangi.core.pending

open class ValueLookup<T, V> (valueMap: Map<T, V>) {
    private val map: Map<T, V> = valueMap

    operator fun get(code: T): V? {
        return map[code]
    }
}
