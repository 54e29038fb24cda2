/*
 * Row of fixed 56dp height with 16dp side padding, filled by one SimpleTextView that callers reach
 * through getServiceName to set the name.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.widget.FrameLayout
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * A row of the joined services list: the service name.
 */
class ServiceAdapterItemView(context: Context) : FrameLayout(context) {
    private val serviceName = SimpleTextView(context)

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 56.dipToPxInt())
        setPadding(16.dipToPxInt(), 0, 16.dipToPxInt(), 0)
        addView(serviceName, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getServiceName(): SimpleTextView = serviceName
}
