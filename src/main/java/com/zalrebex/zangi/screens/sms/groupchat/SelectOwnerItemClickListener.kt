/*
 * Click callback for owner rows, giving the position and the clicked row view.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface SelectOwnerItemClickListener {
    fun onItemClicked(position: Int,item:SelectOwnerAdapterItem)
}
