/*
 * Continue and cancel actions that a sign-up step reports to its owner.
 */
package com.zalrebex.zangi.screens.register

interface SignUpCallbacks {
    fun onContinue()
    fun onCancel()
}
