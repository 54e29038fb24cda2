/*
 * Holds one destination's code and price, with empty strings and 0.0 as defaults.
 */
package com.zalrebex.zangi.core.model.http

class CountryPriceItems {

    var code = ""
    var destination = ""
    var price = 0.0
}
