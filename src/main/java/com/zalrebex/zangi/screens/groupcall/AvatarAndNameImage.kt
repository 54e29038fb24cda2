/*
 * Stacks a square avatar over a single-line name and a smaller status line, all centred in one
 * vertical column, and can make the avatar pulse. The owner sets both texts through setName and
 * setCallingText. It calls startVoiceAnimation whenever it wants a pulse. The avatar field is
 * public, so callers load the picture straight into it.
 */
package com.zalrebex.zangi.screens.groupcall

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView

/**
 * A call member's avatar over the name and a calling line (ringing, on hold, ...). The avatar
 * pulses while the member is heard speaking.
 */
class AvatarAndNameImage(context: Context, avatarSize: Int) : LinearLayout(context) {

    /**
     * Told when an avatar bitmap is ready; isDefAvatar is true for a placeholder (letters).
     */
    interface AvatarLoadListener {
        fun onAvatarLoaded(bitmap: Bitmap, isDefAvatar: Boolean)
    }

    /**
     * Public so the owner can load the picture into it; init sizes it avatarSize by avatarSize.
     */
    val avatar = AvatarImageView(context)
    private val nameView = TextView(context)
    private val callingView = TextView(context)
    /**
     * The last pulse started, kept only so a call made while it still runs can be dropped.
     */
    private var voiceAnimation: AnimatorSet? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(avatar, LayoutParams(avatarSize, avatarSize))
        nameView.setSingleLine()
        // A long name is cut with an ellipsis at its end instead of wrapping, so the column's
        // height does not grow.
        nameView.ellipsize = TextUtils.TruncateAt.END
        nameView.gravity = Gravity.CENTER
        nameView.setPadding(0, 4.dipToPxInt(), 0, 0)
        addView(nameView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        callingView.gravity = Gravity.CENTER
        callingView.textSize = 12f
        addView(callingView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setName(name: CharSequence?) {
        nameView.text = name
    }

    fun setCallingText(text: String) {
        callingView.text = text
    }

    /**
     * One pulse grows the avatar to 110% and back over 600 ms. A call made while a pulse runs is
     * ignored rather than restarting it, so calling this on every voice event still gives whole
     * pulses.
     */
    fun startVoiceAnimation() {
        // Null before the first call, so the first call always starts a pulse.
        if (voiceAnimation?.isRunning == true) return
        val set = AnimatorSet()
        set.playTogether(
            ObjectAnimator.ofFloat(avatar, "scaleX", 1f, 1.1f, 1f),
            ObjectAnimator.ofFloat(avatar, "scaleY", 1f, 1.1f, 1f)
        )
        set.duration = 600
        set.start()
        voiceAnimation = set
    }
}
