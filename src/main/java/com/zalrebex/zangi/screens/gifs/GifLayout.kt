/*
 * A minimal RecyclerView layout manager that only gives children full-width, wrap-content layout
 * params by default.
 */
package com.zalrebex.zangi.screens.gifs

import androidx.recyclerview.widget.RecyclerView

class GifLayout : RecyclerView.LayoutManager() {
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }
}
