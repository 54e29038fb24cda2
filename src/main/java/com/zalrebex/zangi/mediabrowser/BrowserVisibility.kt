/*
 * Holds one mutable flag, static from Java, that the zoom animator resets to false.
 */
package com.zalrebex.zangi.mediabrowser

object BrowserVisibility {
    @JvmStatic
    var visible = false
}
