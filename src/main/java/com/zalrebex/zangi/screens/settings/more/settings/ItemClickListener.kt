/*
 * Callback for a tapped row that gives its text and the row as an AnimationControl;
 * ScreenTabAdapter passes both from the tapped ScreenTabItem.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import com.zalrebex.zangi.items.AnimationControl

interface ItemClickListener {
    fun onItemClicked(text: String?, control: AnimationControl?)
}
