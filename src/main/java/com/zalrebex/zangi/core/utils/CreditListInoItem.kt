package com.zalrebex.zangi.core.utils

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * One payment of the payment history the back end returns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class CreditListInoItem {
    var method: String? = null
}
