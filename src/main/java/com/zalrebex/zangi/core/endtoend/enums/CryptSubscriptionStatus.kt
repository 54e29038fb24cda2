package com.zalrebex.zangi.core.endtoend.enums

/**
 * Whether end-to-end encryption is switched on for a chat.
 */
enum class CryptSubscriptionStatus {
    ON,
    OFF
}
