/*
 * Single-method callback interface; onComplete takes no arguments and returns nothing.
 */
package com.zalrebex.zangi.screens

interface OnCompleteListener {
    fun onComplete()
}
