/*
 * Builds a vertical contact tile entirely in code: a 57dp square RelativeLayout on top and a
 * 78dp-wide, single-line name below it, all inside 2dp padding. The square stacks the avatar image
 * and a delete image at the same size. The delete image is added second, so it is drawn over the
 * avatar, and it starts hidden. All four views are created during construction, so the lateinit
 * fields are set before any caller can reach them.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dipToPxInt

class GroupChatRoundAvatar(context: Context) : LinearLayout(context) {

    /**
     * These are public and assigned once in init. Reassigning one later only replaces the
     * reference; the view already attached to the layout stays in place.
     */
    lateinit var avatarImageView: AvatarImageView
    lateinit var contactName: TextView
    lateinit var avatarLayout: RelativeLayout
    lateinit var deleteImage: ImageView

    init {
        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.orientation = VERTICAL
        this.gravity = Gravity.CENTER_HORIZONTAL
        this.setPadding(dipToPxInt(2), dipToPxInt(2), dipToPxInt(2), dipToPxInt(2))

        // The avatar square is added first so that it sits above the name in the vertical stack.
        createAvatarLayout()
        createContactName()
    }

    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        val params = RelativeLayout.LayoutParams(dipToPxInt(57), dipToPxInt(57))
        avatarImageView.layoutParams = params
        avatarImageView.avatarSizeType = AvatarSizeType.BIG
        avatarImageView.isObservers = true
        avatarImageView.isCache = false
        avatarImageView.gravity = Gravity.CENTER
        avatarImageView.defaultImageResId = R.drawable.default_contact_avatar
        avatarLayout.addView(avatarImageView)
    }

    private fun createAvatarLayout() {
        // avatarLayout must exist before its two children are created, because each of them adds
        // itself to it.
        avatarLayout = RelativeLayout(context)
        val params = LinearLayout.LayoutParams(dipToPxInt(57), dipToPxInt(57))
        params.gravity = Gravity.CENTER
        params.topMargin = dipToPxInt(5)
        params.bottomMargin = dipToPxInt(1)
        avatarLayout.layoutParams = params

        createAvatarImageView()
        createDeleteImage()
        this.addView(avatarLayout)
    }

    private fun createContactName() {
        contactName = TextView(context)
        val layoutParams = LayoutParams(dipToPxInt(78), LayoutParams.WRAP_CONTENT)
        contactName.layoutParams = layoutParams
        contactName.textSize = 12f
        contactName.isSingleLine = true
        contactName.ellipsize = TextUtils.TruncateAt.END
        contactName.gravity = Gravity.CENTER
        contactName.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        this.addView(contactName)
    }

    private fun createDeleteImage() {
        deleteImage = ImageView(context)
        var params = RelativeLayout.LayoutParams(dipToPxInt(57), dipToPxInt(57))
        deleteImage.layoutParams = params
        deleteImage.setImageResource(R.drawable.clear_select_contact)
        // It starts GONE. Because it was added after the avatar at the same size, it covers the
        // avatar fully once it is made visible.
        deleteImage.visibility = View.GONE

        avatarLayout.addView(deleteImage)
    }

}
