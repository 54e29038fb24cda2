/*
 * Holds focus text and a nullable privacy flag, defaulting to empty and false.
 */
package com.zalrebex.zangi.core.model.http

class SCFocusObject {

    var focus: String? = ""
    var isPrivate: Boolean? = false
}
