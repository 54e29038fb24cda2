package com.zalrebex.zangi.callui

import android.view.View

/**
 * A tap on a message's text: url is the tapped link, or null when the tap was outside any link.
 */
interface LinkClickListener {
    fun onLinkClick(view: View, url: String?, position: Int)
}
