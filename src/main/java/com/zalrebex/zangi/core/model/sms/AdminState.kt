package com.zalrebex.zangi.core.model.sms

    enum class AdminState(i1: Int) {
        NONE(0),
        ALL_ADMIN(1);

        companion object {
            fun valueOf(i: Int): AdminState {
                // Any nonzero code maps to ALL_ADMIN; only 0 gives NONE.
                return if (i != 0) ALL_ADMIN else NONE
            }
        }
    }
