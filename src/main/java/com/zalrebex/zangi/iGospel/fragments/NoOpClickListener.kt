/*
 * Shared click listener whose handler does nothing when clicked.
 */
package com.zalrebex.zangi.iGospel.fragments

internal object NoOpClickListener : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {}
}
