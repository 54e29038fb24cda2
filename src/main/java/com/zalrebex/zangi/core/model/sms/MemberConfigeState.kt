/*
 * A two-level permission setting: valueOf maps 0 to ONLY_ADMINS and every other integer, including
 * negatives, to ALL_MEMBERS.
 */
package com.zalrebex.zangi.core.model.sms

enum class MemberConfigeState(value: Int) {

    ONLY_ADMINS(0), ALL_MEMBERS(1);

    companion object {

        fun valueOf(i: Int): MemberConfigeState {
            when (i) {
                0 -> return ONLY_ADMINS
                else -> return ALL_MEMBERS
            }
        }

    }
}
