package com.zalrebex.zangi.core.model.http

/**
 * Per-minute prices of a call-out and a call-back to one number, with its country.
 */
class CallBackCallOutPriceName {
    var countryName = ""
    var phoneCode = ""
    var currencyCode = ""
    var outCall = CountryPriceItems()
    var callBack = CountryPriceItems()
}
