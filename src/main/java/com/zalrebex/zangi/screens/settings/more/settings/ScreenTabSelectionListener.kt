/*
 * Callback reporting which ServiceItem was selected; the item may be null.
 */
package com.zalrebex.zangi.screens.settings.more.settings

interface ScreenTabSelectionListener {
    fun onItemSelected(item: ServiceItem?)
}
