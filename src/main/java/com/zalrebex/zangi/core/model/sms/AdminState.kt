/*
 * Maps a stored integer to an admin state: 0 gives NONE, any other code gives ALL_ADMIN.
 */
package com.zalrebex.zangi.core.model.sms

    enum class AdminState(code: Int) {
        NONE(0),
        ALL_ADMIN(1);

        companion object {
            fun valueOf(code: Int): AdminState {
                return if (code != 0) ALL_ADMIN else NONE
            }
        }
    }
