package com.zalrebex.zangi.screens.sms.groupchat

/**
 * Hands the leave-dialog choice to the owner-selection screen, which reads it when the new owner
 * is confirmed.
 */
object SelectOwnerHelper {
    fun setValue(value: Int) {
        SelectOwnerViewModel.lastSelectedIndex = value
    }
}
