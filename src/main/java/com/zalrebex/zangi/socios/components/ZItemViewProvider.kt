package com.zalrebex.zangi.socios.components

import android.view.View

/**
 * Creates the item view for a view type and applies its per-position properties.
 */
interface ZItemViewProvider{
    fun onConfigureProperties(itemView: View, position: Int)
    fun getView(viewType: Int): View?
}
