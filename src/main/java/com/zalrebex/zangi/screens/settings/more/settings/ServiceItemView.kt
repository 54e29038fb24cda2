/*
 * Vertical column with 16dp padding: the description, then a red leave label with 16dp of its own
 * vertical padding. Both views are public so the owning screen fills in the description and sets
 * the leave click.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * A service's detail: its description and the button to leave it.
 */
class ServiceItemView(context: Context) : LinearLayout(context) {
    val serviceDesctiption = TextView(context)
    val leaveService = TextView(context)

    init {
        orientation = VERTICAL
        setPadding(16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt(), 16.dipToPxInt())
        addView(serviceDesctiption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        leaveService.setText(R.string.leave_service_dialog_tiltle)
        leaveService.setTextColor(ContextCompat.getColor(context, R.color.app_red_1))
        leaveService.setPadding(0, 16.dipToPxInt(), 0, 16.dipToPxInt())
        addView(leaveService, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
