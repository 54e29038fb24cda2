/*
 * Holds the log tag that ContactNumberDao passes to Logger calls.
 */
package com.zalrebex.zangi.core.dataaccess.dao

object ContactNumberDaoLogTag {
    val tag = "ContactNumberDao"
}
