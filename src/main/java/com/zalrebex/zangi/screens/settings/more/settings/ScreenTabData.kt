/*
 * Immutable data for one ScreenTabItem row: label, description, icon, text color and label style;
 * selected is always false.
 */
package com.zalrebex.zangi.screens.settings.more.settings

class ScreenTabData(val text: String, val textDesc: String, val iconRes: Int, val textColor: Int, val labelStyle: Int) {
    val selected: Boolean = false
}
