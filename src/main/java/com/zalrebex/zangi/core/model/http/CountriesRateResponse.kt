/*
 * Holds a rate response covering many countries, with each field starting non-null as an empty
 * string or empty list.
 */
package com.zalrebex.zangi.core.model.http

class CountriesRateResponse {
    var code = ""
    var countries: ArrayList<CountriesRateResponseItem> = ArrayList<CountriesRateResponseItem>()
    var rate = ""
    var top: ArrayList<String> = ArrayList<String>()
}
