package com.zalrebex.zangi.core.utils

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * One paid call of the call history the back end returns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PaidListInfoItem {
    var countryName: String? = null
    var operator: String? = null
    var callee: String? = null
}
