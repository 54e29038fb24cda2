package com.zalrebex.zangi.managers

/**
 * One shared tag for the log lines of the contacts helper.
 */
object ManagersLogTag {
    private const val TAG = "ContactsManagerHelper"

    fun getTag(): String {
        return TAG
    }
}
