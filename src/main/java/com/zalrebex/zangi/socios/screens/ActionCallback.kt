/*
 * Declares a one-method, no-argument callback for reporting an action.
 */
package com.zalrebex.zangi.socios.screens

interface ActionCallback {

    fun onAction()
}
