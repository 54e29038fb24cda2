/*
 * Callback reporting a picked owner row, where the member may be null.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface OwnerChangeListener {
    fun onOwnerSelected(position:Int,member:SelectOwnerInfoItem?)
}
