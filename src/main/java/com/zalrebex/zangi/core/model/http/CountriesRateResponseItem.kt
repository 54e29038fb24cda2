/*
 * Holds one country's entry, with lendline and mobile values that both start at 0.0.
 */
package com.zalrebex.zangi.core.model.http

class CountriesRateResponseItem {
    var countryCode = ""
    var description = ""
    var lendline: Double = 0.0
    var mobile: Double = 0.0
    var phoneCode = ""

}
