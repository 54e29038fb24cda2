/*
 * Holds a list of codes with a privacy flag, and User uses it for country.
 */
package com.zalrebex.zangi.core.model.http

class SCLangAndCountryObject {
    var codes: ArrayList<String> = ArrayList<String>()
    var isPrivate = false
}
