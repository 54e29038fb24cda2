/*
 * Builds a fixed vertical stack in code: a 40 dp icon above a title and a description, all
 * centred, with 8 dp of padding. configure fills it for one card.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.dipToPxInt

/**
 * A card of a card list: an icon over a title and a short description. A highlighted card gets
 * a light background.
 */
class ZCardItemView(context: Context) : LinearLayout(context) {
    private val iconView = ImageView(context)
    private val titleView = TextView(context)
    private val descriptionView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dipToPxInt(8), dipToPxInt(8), dipToPxInt(8), dipToPxInt(8))
        addView(iconView, LayoutParams(dipToPxInt(40), dipToPxInt(40)))
        titleView.gravity = Gravity.CENTER
        addView(titleView)
        descriptionView.gravity = Gravity.CENTER
        addView(descriptionView)
    }

    fun configure(title: String, description: String, iconRes: Int, highlighted: Boolean) {
        titleView.text = title
        descriptionView.text = description
        iconView.setImageResource(iconRes)
        // Both branches set a background, so a reused view loses an earlier highlight. An alpha of
        // 40 out of 255 gives a faint white tint over whatever lies behind the card.
        setBackgroundColor(if (highlighted) Color.argb(40, 255, 255, 255) else Color.TRANSPARENT)
    }
}
