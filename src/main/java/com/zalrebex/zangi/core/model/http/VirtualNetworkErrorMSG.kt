/*
 * Pairs an error flag with its message, and both must be given non-null at construction.
 */
package com.zalrebex.zangi.core.model.http

class VirtualNetworkErrorMSG {
    var error: Boolean
    var errorMessage: String

    constructor(error: Boolean, errorMessage: String) {
        this.error = error
        this.errorMessage = errorMessage
    }
}
