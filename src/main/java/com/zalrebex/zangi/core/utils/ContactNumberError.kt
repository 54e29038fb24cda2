/*
 * Exception carrying an optional error text; two instances are equal when their texts match.
 */
package com.zalrebex.zangi.core.utils

class ContactNumberError : Exception() {
    var errorText: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        return other is ContactNumberError && other.errorText == this.errorText
    }
}
