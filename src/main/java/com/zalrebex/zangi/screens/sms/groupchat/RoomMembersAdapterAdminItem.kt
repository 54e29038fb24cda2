/*
 * Builds the switch row in code as a horizontal layout: the title, then a 30 dp loading animation,
 * then the switch. Its state comes only from configureItem, which copies the row's RoomMemberItem,
 * so each rebind overrides whatever the user last toggled.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.setHidden

/**
 * The first row of the room members list: the "all members are admins" switch. A tap on the
 * switch hands its new state to the listener; the row then waits (loading) for the room's answer.
 */
class RoomMembersAdapterAdminItem(context: Context, private val listener: MembersChangeListener) : LinearLayout(context) {
    private val titleTextView = TextView(context)
    private val progressBar = LottieAnimationView(context)
    private val switch = SwitchCompat(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = 52.dipToPxInt()
        setPadding(18.dipToPxInt(), 0, 18.dipToPxInt(), 0)

        titleTextView.setText(R.string.room_settings_admin_title)
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        // Zero width with weight 1 lets the title take the space the animation and switch leave.
        addView(titleTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        progressBar.setAnimation("blue_loading_animation.json")
        progressBar.setHidden(true)
        addView(progressBar, LayoutParams(30.dipToPxInt(), 30.dipToPxInt()))

        // The click arrives after the switch has toggled, so isChecked already holds the new
        // state.
        switch.setOnClickListener { listener.onChanged(switch.isChecked) }
        addView(switch, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun configureItem(position: Int, item: RoomMemberItem) {
        switch.isChecked = item.checked
        switch.isEnabled = item.enabled
        progressBar.setHidden(!item.loading)
        // Loops and plays only while loading; otherwise cancelling keeps a hidden animation from
        // running after a rebind.
        progressBar.loop(item.loading)
        if (item.loading) progressBar.playAnimation() else progressBar.cancelAnimation()
    }
}
