/*
 * Builds the post-sign-up invite screen entirely in code: a white frame holding a vertical column
 * (toolbar, centered prompt, invite and skip buttons) with a full-size progress overlay stacked
 * above it. Button taps go straight to the Listener passed to the constructor, and the view itself
 * never changes its own state afterwards. toolBar and progressLayout are public, so the owning
 * code sets up the toolbar and shows or hides the overlay, and enableButtons turns both buttons on
 * or off together.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The step after sign-up that suggests inviting friends: an invite button, a skip button that
 * goes on to getting started, and a progress overlay shown while the invite link loads.
 */
class FindContactScreenView(context: Context, private val listener: Listener) : FrameLayout(context) {

    /**
     * Each callback is fired directly from one button's click listener, invite for onInviteClick
     * and skip for onGettingStartedClick, with no check of whether the buttons are enabled beyond
     * what Android does for disabled views.
     */
    interface Listener {
        fun onInviteClick()
        fun onGettingStartedClick()
    }

    val toolBar = Toolbar(context)
    val progressLayout = FrameLayout(context)
    private val inviteButton = Button(context)
    private val skipButton = Button(context)

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        toolBar.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        // The fixed 56dp height goes through dipToPxInt, so it scales with screen density instead
        // of being a raw pixel count.
        column.addView(toolBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 56.dipToPxInt()))

        val text = TextView(context)
        text.setText(R.string.go_to_contacts_tap_on_invite_friends_text)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        text.gravity = Gravity.CENTER
        text.setPadding(24.dipToPxInt(), 32.dipToPxInt(), 24.dipToPxInt(), 24.dipToPxInt())
        column.addView(text)

        inviteButton.setText(R.string.invite)
        inviteButton.setOnClickListener { listener.onInviteClick() }
        column.addView(inviteButton, buttonParams())
        skipButton.setText(R.string.skip)
        skipButton.setOnClickListener { listener.onGettingStartedClick() }
        column.addView(skipButton, buttonParams())

        // A clickable view consumes the touches it receives, so while the overlay is visible, taps
        // on the area it covers do not reach the buttons underneath.
        progressLayout.isClickable = true
        progressLayout.addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Starts GONE so the screen is usable at once; it is added after the column, so
        // FrameLayout draws it on top when it is made visible.
        progressLayout.visibility = View.GONE
        addView(progressLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Only toggles the two buttons; it does not show or hide progressLayout, so callers change
     * both when work starts and ends.
     */
    fun enableButtons(enabled: Boolean) {
        inviteButton.isEnabled = enabled
        skipButton.isEnabled = enabled
    }

    /**
     * Returns a fresh LayoutParams on each call because each child needs its own instance; with
     * 8dp top and bottom margins, the invite and skip buttons end up 16dp apart, since
     * LinearLayout adds adjacent margins.
     */
    private fun buttonParams() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        setMargins(24.dipToPxInt(), 8.dipToPxInt(), 24.dipToPxInt(), 8.dipToPxInt())
    }
}
