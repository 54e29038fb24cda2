package com.zalrebex.zangi.core.utils

object BuildFlags {

    /** Contacts are added by phone number, not by the app's own numbers. */
    const val PHONE_NUMBER_MODE = !AppConstants.isFlagX
}
