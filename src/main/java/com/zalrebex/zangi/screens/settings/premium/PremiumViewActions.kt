/*
 * Declares four no-argument click handlers that implementers provide for the premium screen's
 * actions.
 */
package com.zalrebex.zangi.screens.settings.premium

interface PremiumViewActions {
    fun onSubscribeClick()
    fun onPremiumInfoClick()
    fun onAppLinkClick()
    fun onTermsClick()
}
