/*
 * Actions the sign-in screen reports: Google sign-in, phone screen, email screen.
 */
package com.zalrebex.zangi.screens.register

interface SignInScreenListener {
    fun startGoogleSignIn()
    fun showPhoneScreen()
    fun showEmailScreen()
}
