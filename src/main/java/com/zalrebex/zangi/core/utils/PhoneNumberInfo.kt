/*
 * Mutable holder for a phone number, its type, and verification and validity flags.
 */
package com.zalrebex.zangi.core.utils

class PhoneNumberInfo(var number: String, var type: String, isVerified: Boolean) {
    var label: String = ""
        private set
    var isVerified: Boolean = isVerified
    var isValid = false
}
