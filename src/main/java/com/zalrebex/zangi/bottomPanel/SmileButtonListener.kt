/*
 * Receives the button's state at the moment a touch-down lands inside its bounds.
 */
package com.zalrebex.zangi.bottomPanel

interface SmileButtonListener {
    fun onSmileButtonClick(state: SmileButtonState)
}
