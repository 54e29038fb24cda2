/*
 * Holds user storage details; isNormalUser is true when the email or the number is non-empty.
 */
package com.zalrebex.zangi.core.FileWorker

class FileWorkerUser {
    lateinit var bucket: String
    lateinit var id: String
    var number: String? = null
    var email: String? = null
    lateinit var remotePath: String

    fun isNormalUser(): Boolean {
        return (email != null && email != "") || (number != null && number != "")
    }
}
