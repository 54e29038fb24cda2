/*
 * Lays out one contact row by hand: a square avatar inset from the left and a name label centered
 * vertically to its right. onMeasure takes the parent's sizes as this view's own. onLayout places
 * the avatar first and then the name, whose left edge is read from the avatar's laid-out right
 * edge. configure fills both children from one list entry.
 */
package com.zalrebex.zangi.iGospel.components

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView

class IGNewMessageItemView(context: Context) : FrameLayout(context) {
    lateinit var avatarImage : AvatarImageView
    lateinit var nameTextView : TextView

    init {
        createAvatarImageView()
        createNameTextView()
    }

    private fun createAvatarImageView() {
        avatarImage = AvatarImageView(context)

        addView(avatarImage)
    }

    private fun createNameTextView() {
        nameTextView = TextView(context)

        nameTextView.text = "NAME !!!"
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16f)


        addView(nameTextView)
    }

    /**
     * Builds the avatar's bounds from this view's current height, so the result only holds once
     * the view has been sized. The left and top insets are 16dp and 8dp.
     */
    private fun getAvatarImageView() : Rect {
        var rect : Rect = Rect()

        rect.left = dipToPxInt(16)
        rect.top = dipToPxInt(8)

        // The avatar is a square whose side is this view's height less the top offset above and
        // below it. For a height of 56px and a top offset of 8px, right = left + 40 and bottom = top + 40.
        rect.right = rect.left + height - rect.top * 2
        rect.bottom = rect.top + height - rect.top * 2

        return rect
    }

    private fun getNameTextViewRect() : Rect {
        var rect : Rect = Rect()

        rect.left = avatarImage.right + dipToPxInt(6)
        // Centers the label using its current height. For a 56px row and a 20px-tall label, top =
        // 28 - 10 = 18.
        rect.top = height / 2 - nameTextView.height / 2
        rect.right = rect.left + nameTextView.width
        rect.bottom = rect.top + nameTextView.height

        return rect
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        var rect = getAvatarImageView()
        avatarImage.layout(rect.left, rect.top, rect.right, rect.bottom)

        // This runs after the avatar's layout because the name's left edge is read from
        // avatarImage.right.
        rect = getNameTextViewRect()
        nameTextView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    /**
     * Every measure mode returns the size carried in the spec unchanged.
     */
    private fun resolveDefaultSize(spec: Int) : Int {
        when(View.MeasureSpec.getMode(spec)) {
            View.MeasureSpec.UNSPECIFIED -> {
                return View.MeasureSpec.getSize(spec)
            }

            View.MeasureSpec.AT_MOST -> {
                return View.MeasureSpec.getSize(spec)
            }

            View.MeasureSpec.EXACTLY -> {
                return View.MeasureSpec.getSize(spec)
            }
        }

        return View.MeasureSpec.getSize(spec)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)


        var width : Int = resolveDefaultSize(widthMeasureSpec)
        var height : Int = resolveDefaultSize(heightMeasureSpec);

        avatarImage.measure(height, height)
        nameTextView.measure(dipToPxInt(350), dipToPxInt(40));

        setMeasuredDimension(width, height)
    }

    /**
     * Entries before index 3 take their name and drawable straight from the wrapper. Later entries
     * read the name from the wrapped contact object and load the avatar by identifier. index must
     * lie inside list, or get throws.
     */
    fun configure(list: List<ContactWrapper>, index : Int) {
        if (index < 3) {
            var contacta : ContactWrapper = list.get(index)

            nameTextView.text = contacta.getName()
            avatarImage.setImageDrawable(contacta.getImageDrawable())
        } else {
            var contact : Contact? = list.get(index).getContactObj()

            // A null contact object leaves the label text null, which TextView shows as empty.
            nameTextView.text = contact?.getName()
            avatarImage.loadAvatar(list.get(index).getIdentifier())

        }

    }
}
