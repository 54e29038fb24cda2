/*
 * Lets an owner learn when a hosting fragment reaches onStop.
 */
package com.zalrebex.zangi.iGospel.fragments

interface CloseCallback {
    fun onFragmentStop()
}
