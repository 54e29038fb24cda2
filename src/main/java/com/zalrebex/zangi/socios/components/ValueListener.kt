/*
 * Callback contract for receiving a changed integer value through onValueChanged.
 */
package com.zalrebex.zangi.socios.components

interface ValueListener{
    fun onValueChanged(value: Int)
}
