/*
 * Callback that receives the command item of a selected settings row.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomSettingsItemSourceListener {
    fun onItemSelected(item: GroupCommandItem)
}
