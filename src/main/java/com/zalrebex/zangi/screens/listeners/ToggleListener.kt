/*
 * Declares a single callback that receives a boolean on/off state.
 */
package com.zalrebex.zangi.screens.listeners

interface ToggleListener {
    fun onToggle(state: Boolean)
}
