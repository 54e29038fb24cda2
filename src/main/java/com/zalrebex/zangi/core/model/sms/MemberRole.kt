/*
 * Member roles with integer codes: valueOf maps 0, 1 and 2 to DELETED, OWNER and ADMIN, and any
 * other number, such as 7 or -1, to MEMBER.
 */
package com.zalrebex.zangi.core.model.sms

enum class MemberRole(value: Int) {
    DELETED(0), OWNER(1), ADMIN(2), MEMBER(3);

    companion object {

        fun valueOf(i: Int): MemberRole {
            when (i) {
                0 -> return DELETED
                1 -> return OWNER
                2 -> return ADMIN
                else -> return MEMBER
            }
        }

    }
}
