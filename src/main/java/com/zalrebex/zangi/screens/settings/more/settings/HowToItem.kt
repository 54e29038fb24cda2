/*
 * Mutable model of one how-to row; text, bold and textSize matter for text rows, and imageRes
 * matters for image rows.
 */
package com.zalrebex.zangi.screens.settings.more.settings

class HowToItem(
        var text: String? = "",
        var bold: Boolean = false,
        var textSize: Float = 16f,
        var imageRes: Int = -1,
        var type: HowToItemType = HowToItemType.IMAGE_TYPE)
