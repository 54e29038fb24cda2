/*
 * Declares one no-argument callback for reacting once a premium purchase succeeds.
 */
package com.zalrebex.zangi.screens.settings.premium

interface PremiumPurchaseListener {
    fun onPurchaseSucceeded()
}
