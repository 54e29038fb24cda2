/*
 * Holds a first and last name, both empty by default, and a privacy flag.
 */
package com.zalrebex.zangi.core.model.http

class SCNameObject {
    var firstname = ""
    var isPrivate = false
    var lastname = ""
}
