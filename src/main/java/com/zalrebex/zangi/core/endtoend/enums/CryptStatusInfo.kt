package com.zalrebex.zangi.core.endtoend.enums

/**
 * What a stored subscription says about encrypting for its peer.
 */
enum class CryptStatusInfo
