/*
 * Callback for clicks on a room settings row view.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomSettingsItemClickListener {
    fun onItemClicked(item: RoomSettingsAdapterItem)
}
