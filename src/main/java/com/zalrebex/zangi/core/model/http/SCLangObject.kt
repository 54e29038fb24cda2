/*
 * Holds a list of codes with a privacy flag, plus other text that may be null.
 */
package com.zalrebex.zangi.core.model.http

class SCLangObject {
    var codes: ArrayList<String> = ArrayList<String>()
    var isPrivate = false
    var other: String? = null
}
