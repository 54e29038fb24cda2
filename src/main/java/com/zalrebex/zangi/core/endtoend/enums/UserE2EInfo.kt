package com.zalrebex.zangi.core.endtoend.enums

/**
 * What is known of a peer's end-to-end keys when a message is to be encrypted for it.
 */
enum class UserE2EInfo {
    EQUALS,
    NOT_HAVE_KEY,
    WITHOUT_ENCRYPT,
    NOT_CREATED_KEY,
    USER_SUPPORT_E2E,
    USER_NOT_SUPPORT_E2E,
    CAN_NOT_GET_USER_INFO_REQ_NOK,
    USER_SUPPORT_E2E_BAD_CRYPT
}
