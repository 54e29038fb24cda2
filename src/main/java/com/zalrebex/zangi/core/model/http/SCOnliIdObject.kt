/*
 * Holds only a nullable list of integer ids and a nullable privacy flag.
 */
package com.zalrebex.zangi.core.model.http

class SCOnliIdObject {
    var ids: ArrayList<Int>? = ArrayList<Int>()
    var isPrivate: Boolean? = false
}
