package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.screens.ExtendedBar

/**
 * Told when a long press on the chat list brings up its action bar.
 */
interface ExtendedBarLongClickListener {
    fun onItemLongClicked(bar: ExtendedBar?)
}
