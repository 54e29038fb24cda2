/*
 * Supplies the log tag used by ContactDao's error logging.
 */
package com.zalrebex.zangi.core.dataaccess.dao

object ContactDaoTag {
    fun getTag(): String {
        return TAG;
    }

    private val TAG = "ContactDao";
}
