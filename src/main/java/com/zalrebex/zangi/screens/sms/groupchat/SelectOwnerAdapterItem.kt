/*
 * Builds one member row in code and reports taps using the position and item stored at the last
 * bind. Before configureItem runs, position is 0 and source is null. Every bind resets the avatar,
 * name and progress, so a recycled row never keeps a previous member's state.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.setHidden

/**
 * One member row of the owner-selection list: avatar, name, and a loading animation while the
 * owner change for this member is pending.
 */
class SelectOwnerAdapterItem(context: Context, private val listener: SelectOwnerItemClickListener) : LinearLayout(context) {
    private val avatarImageView = AvatarImageView(context)
    private val nameTextView = TextView(context)
    private val progressBar = LottieAnimationView(context)
    /**
     * Read by the adapter when the row is tapped, to hand the chosen member to the listener.
     */
    var source: SelectOwnerInfoItem? = null
    /**
     * The adapter position from the latest bind, not one looked up at click time.
     */
    private var position = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = 52.dipToPxInt()
        setPadding(18.dipToPxInt(), 0, 18.dipToPxInt(), 0)

        avatarImageView.avatarSizeType = AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView, LayoutParams(40.dipToPxInt(), 40.dipToPxInt()))

        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        nameTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        // Long names stay on one line and end in an ellipsis.
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        nameTextView.setPadding(12.dipToPxInt(), 0, 12.dipToPxInt(), 0)
        addView(nameTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        progressBar.setAnimation("blue_loading_animation.json")
        progressBar.setHidden(true)
        addView(progressBar, LayoutParams(30.dipToPxInt(), 30.dipToPxInt()))

        // The whole row is the tap target.
        setOnClickListener { listener.onItemClicked(position, this) }
    }

    fun configureItem(position: Int, item: SelectOwnerInfoItem) {
        this.position = position
        this.source = item
        avatarImageView.loadAvatar(item.number, false)
        // Shows the name when it is non-empty, otherwise the email, otherwise the number; an empty
        // name with a null email shows the number.
        nameTextView.text = if (!TextUtils.isEmpty(item.name)) item.name else item.email ?: item.number
        progressBar.setHidden(!item.isLoading)
        // Loops and plays only while the owner change is pending; otherwise the animation is
        // cancelled.
        progressBar.loop(item.isLoading)
        if (item.isLoading) progressBar.playAnimation() else progressBar.cancelAnimation()
    }
}
