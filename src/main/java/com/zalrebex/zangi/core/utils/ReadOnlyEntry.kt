/*
 * A Map.Entry whose key and string value are filled in by setters; reading either before its
 * setter has run throws a NullPointerException.
 */
package com.zalrebex.zangi.core.utils

class ReadOnlyEntry<K, V> : Map.Entry<K, String> {
    private var keyField: K? = null

    private var valueField: String? = null

    fun setKey(value: K) {
        keyField = value
    }

    fun setStringValue(value: String) {
        valueField = value
    }

    override val key: K
        get() = keyField!!

    override val value: String
        get() = valueField!!
}
