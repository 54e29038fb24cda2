/*
 * Holds one country's rate response, with its per-destination entries kept as CountryPriceItems in
 * price.
 */
package com.zalrebex.zangi.core.model.http

class CountryRateResponse {
    var code = ""
    var countryCode = ""
    var description = ""
    var price: ArrayList<CountryPriceItems>  = ArrayList<CountryPriceItems>()
    var rate = 0.0

}
