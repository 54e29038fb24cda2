package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.content.res.Configuration
import androidx.recyclerview.widget.RecyclerView

/**
 * The recent-stickers page of the sticker panel: a grid whose column count follows the screen's
 * orientation.
 */
class ChatRecentViewBottomAdapterItem(context: Context) : RecyclerView(context) {

    interface ChatRecentListener {
        fun checkBottomTabScroll(dy: Float)
        fun onScrollThresholdReached()
        fun updateLayoutManager()
    }

    private var delegate: ChatRecentListener? = null

    fun setDelegate(listener: ChatRecentListener) {
        delegate = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // The grid gets a new column count for the new orientation.
        delegate?.updateLayoutManager()
    }
}
