/*
 * Holds integer ids, free other text and a privacy flag, all nullable.
 */
package com.zalrebex.zangi.core.model.http

class SCObjectContainIdsList {
    var ids: ArrayList<Int>? = ArrayList<Int>()
    var other: String? = ""
    var isPrivate: Boolean? = false
}
