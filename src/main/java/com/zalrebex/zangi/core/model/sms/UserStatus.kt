/*
 * Five user states, from non-member up to owner, plus blocked.
 */
package com.zalrebex.zangi.core.model.sms

enum class UserStatus {
    NO_MEMBER, MEMBER, ADMIN, OWNER,BLOCKED
}
