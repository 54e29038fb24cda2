/*
 * Looks up a value by key in the given map, and an unknown key gives null.
 */
package com.zalrebex.zangi.core.model.sms

    open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
        fun valueOf(value: T): V? = valueMap[value]
    }
