/*
 * Declares the callback that reports changes to the all-admins setting.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface AdminSwitchListener {
    fun onAllAdminChanged(check: Boolean)
}
