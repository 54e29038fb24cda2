package com.zalrebex.zangi.core.values

/**
 * Both values start null and are set independently; check each before use.
 */
class StringPair {
    var firstValue: String? = null
    var secondValue: String? = null

    // Function forms of the two values, as Kotlin callers write them.
    @JvmName("firstValueOf") fun getFirstValue(): String? = firstValue
    @JvmName("secondValueOf") fun getSecondValue(): String? = secondValue
}
