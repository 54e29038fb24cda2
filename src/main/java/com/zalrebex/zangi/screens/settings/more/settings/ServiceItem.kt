package com.zalrebex.zangi.screens.settings.more.settings

import java.io.Serializable

/**
 * A service the user joined, as the server lists it (serviceId, label, nickname, description).
 * Kept as JSON under "SERVISES_OBJECT" and passed to the detail screen as a Serializable.
 */
class ServiceItem : Serializable {
    var serviceId: String? = null
    var description: String? = null
    var label: String? = null
    var nickname: String? = null

    /** The name shown for the service: its label, else its nickname. */
    val name: String?
        get() = label ?: nickname
}
