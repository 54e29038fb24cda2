package com.zalrebex.zangi.core.values

/**
 * Both values start null and are set independently; check each before use.
 */
class StringPair {
    var firstValue: String? = null
    var secondValue: String? = null
}
