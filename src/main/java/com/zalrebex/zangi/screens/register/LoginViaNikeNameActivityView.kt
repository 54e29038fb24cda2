package com.zalrebex.zangi.screens.register

import android.content.Context
import android.widget.FrameLayout
import com.zalrebex.elloapp.R

/**
 * LoginViaNikeNameActivity's content: the container its login screens are swapped into.
 */
class LoginViaNikeNameActivityView(context: Context) : FrameLayout(context) {
    init {
        addView(FrameLayout(context).apply { id = R.id.fragment_container }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
