/*
 * Holds the about section: a companies list, expertise text and a privacy flag.
 */
package com.zalrebex.zangi.core.model.http

class SCAboutObject {
    var isPrivate = false
    var companies: ArrayList<String> = ArrayList<String>()
    var expertise: String? = ""

}
