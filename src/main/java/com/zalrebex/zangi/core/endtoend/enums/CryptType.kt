package com.zalrebex.zangi.core.endtoend.enums

/**
 * Where a message stands on its way through end-to-end encryption.
 */
enum class CryptType {
    DO_NOT_ENCRYPT,
    DO_NOT_DECRYPT,
    NEED_TO_ENCRYPT,
    NEED_TO_ENCRYPT_TWICE,
    MANY_ATTEMPTS_TO_ENCRYPT,
    NEED_TO_DECRYPT,
    ENCRYPTED_OK,
    MAN_IN_THE_MIDDLE
}
