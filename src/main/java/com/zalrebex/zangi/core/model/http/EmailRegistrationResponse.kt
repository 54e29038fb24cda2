/*
 * Carries a username and device token; the no-argument constructor leaves both as empty strings,
 * and the other sets both.
 */
package com.zalrebex.zangi.core.model.http

class EmailRegistrationResponse {
    var username: String? = ""
    var deviceToken: String? = ""

    constructor()

    constructor(username: String, deviceToken: String) {
        this.username = username
        this.deviceToken = deviceToken
    }
}
