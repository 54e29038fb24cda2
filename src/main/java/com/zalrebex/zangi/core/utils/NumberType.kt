/*
 * Three number kinds, each paired with a fixed integer code.
 */
package com.zalrebex.zangi.core.utils

enum class NumberType(val value: Int) {
    notInternalNumber(0), internalNumber(1), unknownNumber(2)
}
