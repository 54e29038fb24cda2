/*
 * Builds a vertical column in code: a 56dp toolbar, a centred description, a subscribe button with
 * 24dp side margins, then two centred link texts. Each tap handler reads the delegate at tap time
 * through a safe call. Taps before setDelegate, or after it is set to null, therefore do nothing.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt

/**
 * The premium offer: what it gives, the subscribe button, and links to more about it, to the app
 * and to the terms. Taps go to the delegate.
 */
class PremiumFragmentView(context: Context?) : LinearLayout(context) {
    val toolBar = Toolbar(getContext())
    private var delegate: PremiumViewActions? = null

    init {
        orientation = VERTICAL
        toolBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_main_color))
        toolBar.setTitle(R.string.premium)
        addView(toolBar, LayoutParams(LayoutParams.MATCH_PARENT, 56.dipToPxInt()))

        val description = TextView(getContext())
        description.setText(R.string.premium_monthly_description)
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        description.gravity = Gravity.CENTER
        description.setPadding(24.dipToPxInt(), 24.dipToPxInt(), 24.dipToPxInt(), 24.dipToPxInt())
        // Tapping the description text, not only a link, opens the premium info through the
        // delegate.
        description.setOnClickListener { delegate?.onPremiumInfoClick() }
        addView(description, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val subscribe = Button(getContext())
        subscribe.setText(R.string.subscribe)
        subscribe.setOnClickListener { delegate?.onSubscribeClick() }
        addView(subscribe, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(24.dipToPxInt(), 0, 24.dipToPxInt(), 0)
        })

        addView(link(R.string.app_name) { delegate?.onAppLinkClick() })
        addView(link(R.string.click_to_read_terms) { delegate?.onTermsClick() })
    }

    /**
     * Shared builder for the two links: centred text in the main colour with 12dp vertical
     * padding, whose click runs the given lambda.
     */
    private fun link(text: Int, onClick: () -> Unit) = TextView(context).apply {
        setText(text)
        setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        gravity = Gravity.CENTER
        setPadding(0, 12.dipToPxInt(), 0, 12.dipToPxInt())
        setOnClickListener { onClick() }
    }

    /**
     * May be called at any point after construction, since the handlers look up the delegate only
     * when tapped.
     */
    fun setDelegate(delegate: PremiumViewActions?) {
        this.delegate = delegate
    }
}
