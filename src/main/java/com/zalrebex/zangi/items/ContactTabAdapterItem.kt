/*
 * Builds one reusable contacts-list row in code. A vertical container holds an optional section
 * title above a horizontal row of avatar, name and any trailing controls, with an optional
 * separator below. Optional parts are made on first request by their get or create methods and
 * then kept, so a recycled row carries whatever earlier bindings created. The configureItem
 * overloads and the mode setters only toggle visibility, text and colour on these parts, and the
 * two animation methods swap the label for a spinner.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment.ContactsScreenType
import com.zalrebex.zangi.screens.widget.CustomCheckBox

/**
 * One row of the contacts list. The same view serves every row type: a section letter or title
 * (single-letter mode), a contact with avatar and name, or an action row (invite, create group
 * ...). The label, search text, selected icon, separator and checkbox are created on first use;
 * the m-prefixed getters return them only if they exist. While an invitation sent from the row
 * runs, the label gives way to a spinner.
 */
class ContactTabAdapterItem(context: Context, listType: ContactsScreenType?) : LinearLayout(context), AnimationControl {
    @JvmField
    val imageView = AvatarImageView(context)
    @JvmField
    val textView = TextView(context)
    var viewType = 0
    var mTvTapToSelect: TextView? = null
    var mLetterTextView: TextView? = null
        private set
    var mLabelTextView: TextView? = null
        private set
    var mSearchTextView: TextView? = null
        private set
    var mSelectedImageView: ImageView? = null
        private set
    var mSeperatorLineView: View? = null
        private set
    /**
     * Null until createCheckBox runs, and getCheckBox hands out that null as well.
     */
    private var checkBox: CustomCheckBox? = null
    /**
     * Made on the first startAnimation and then reused.
     */
    private var progressBar: ProgressBar? = null
    /**
     * Holds the name and, once made, the search text on top of each other in the same space.
     */
    private val textFrame = FrameLayout(context)
    /**
     * Trailing parts (label, selected icon, checkbox, spinner) are appended here after the name in
     * the order they are first created. That order sets their left-to-right places.
     */
    private val rowLayout = LinearLayout(context)

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        rowLayout.orientation = HORIZONTAL
        rowLayout.gravity = Gravity.CENTER_VERTICAL
        rowLayout.minimumHeight = 60.dipToPxInt()
        rowLayout.setPadding(16.dipToPxInt(), 0, 16.dipToPxInt(), 0)
        addView(rowLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        imageView.avatarSizeType = AvatarSizeType.SMALL
        imageView.defaultImageResId = R.drawable.ic_default_contact_avatar
        rowLayout.addView(imageView, LayoutParams(44.dipToPxInt(), 44.dipToPxInt()))

        styleName(textView)
        textFrame.addView(textView)
        // Width 0 with weight 1 makes the text take whatever the avatar and trailing parts leave
        // over.
        val frameParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        frameParams.marginStart = 14.dipToPxInt()
        rowLayout.addView(textFrame, frameParams)
    }

    /**
     * The name and the search text share this look, so swapping one for the other changes only the
     * text: one line, an ellipsis at the end, 16 sp, black.
     */
    private fun styleName(view: TextView) {
        view.maxLines = 1
        view.ellipsize = TextUtils.TruncateAt.END
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        view.setTextColor(ContextCompat.getColor(context, R.color.color_black))
    }

    fun getLetterTextView(): TextView {
        if (mLetterTextView == null) {
            val letter = TextView(context)
            letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            letter.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            letter.setPadding(16.dipToPxInt(), 8.dipToPxInt(), 16.dipToPxInt(), 8.dipToPxInt())
            letter.visibility = View.GONE
            // Index 0 puts the title above the row even if the separator was made first.
            addView(letter, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            mLetterTextView = letter
        }
        return mLetterTextView!!
    }

    fun getLabelTextView(): TextView {
        if (mLabelTextView == null) {
            val label = TextView(context)
            // Starts as the invite text; callers may change it.
            label.setText(R.string.invite)
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            label.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            label.setPadding(12.dipToPxInt(), 6.dipToPxInt(), 12.dipToPxInt(), 6.dipToPxInt())
            rowLayout.addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            mLabelTextView = label
        }
        return mLabelTextView!!
    }

    /**
     * true gives the label the look of a filled button (search hits: Add / Remove), false the
     * plain text look of the invite label.
     */
    fun changeLabelTextView(asButton: Boolean) {
        // Creates the label if needed. Only its background and text colour change here, not its
        // text.
        val label = getLabelTextView()
        if (asButton) {
            label.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
            label.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        } else {
            label.background = null
            label.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        }
    }

    fun getSearchTextView(): TextView {
        if (mSearchTextView == null) {
            val search = TextView(context)
            styleName(search)
            // Hidden when made and stacked over the name in textFrame.
            search.visibility = View.GONE
            textFrame.addView(search)
            mSearchTextView = search
        }
        return mSearchTextView!!
    }

    fun getSelectedImageView(): ImageView {
        if (mSelectedImageView == null) {
            val selected = ImageView(context)
            selected.setImageResource(R.drawable.ic_selected_check_box)
            // Visible as soon as it is made. configureItem with text and drawable hides it.
            rowLayout.addView(selected, LayoutParams(24.dipToPxInt(), 24.dipToPxInt()))
            mSelectedImageView = selected
        }
        return mSelectedImageView!!
    }

    fun getSeperatorLineView(): View {
        if (mSeperatorLineView == null) {
            val line = View(context)
            line.setBackgroundColor(ContextCompat.getColor(context, R.color.app_gray_6))
            // 1 px tall, not dp, and appended below the row.
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, 1))
            mSeperatorLineView = line
        }
        return mSeperatorLineView!!
    }

    fun getCheckBox(): CustomCheckBox? = checkBox

    fun createCheckBox() {
        // Calling this again keeps the existing box.
        if (checkBox != null) return
        val box = CustomCheckBox(context)
        // Neither clickable nor focusable, so touches on it go to the row.
        box.isClickable = false
        box.isFocusable = false
        rowLayout.addView(box)
        checkBox = box
    }

    /**
     * Single-letter mode shows only the section title; otherwise the title is hidden and the row
     * shows avatar and name.
     */
    fun setSingleLetter(singleLetter: Boolean) {
        // Hiding rowLayout hides the avatar, the name and every trailing part at once.
        rowLayout.visibility = if (singleLetter) View.GONE else View.VISIBLE
        if (singleLetter) {
            getLetterTextView().visibility = View.VISIBLE
        } else {
            // With singleLetter false and no title made yet, nothing is created.
            mLetterTextView?.visibility = View.GONE
        }
    }

    /**
     * Action rows (invite, create group or channel) show their name in the app colour.
     */
    fun setIsInviteFreand() {
        // The colour stays on this view across rebinding; only configureItem(isMe) sets it back to
        // black.
        textView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
    }

    /**
     * An action or placeholder row: the text with a fixed picture; withCheckBox adds the checkbox.
     */
    fun configureItem(text: String?, drawable: Drawable?, withCheckBox: Boolean) {
        imageView.visibility = View.VISIBLE
        // Leaves the label and the text colour alone, so those keep whatever an earlier binding
        // set.
        imageView.setImageDrawable(drawable)
        textView.visibility = View.VISIBLE
        textView.text = text
        mSearchTextView?.visibility = View.GONE
        mSelectedImageView?.visibility = View.GONE
        if (withCheckBox) {
            // Created on demand, so a row only ever has a checkbox once some binding has asked for
            // one.
            createCheckBox()
            checkBox?.visibility = View.VISIBLE
        } else {
            checkBox?.visibility = View.GONE
        }
    }

    /**
     * The own-account row: with isMe the name is the user's profile name.
     */
    fun configureItem(isMe: Boolean) {
        textView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        textView.visibility = View.VISIBLE
        mSearchTextView?.visibility = View.GONE
        // Hides the label and the checkbox but leaves the avatar and selected icon as they were.
        mLabelTextView?.visibility = View.GONE
        checkBox?.visibility = View.GONE
        if (isMe) {
            val profile = ZangiEngine.getInstance().profileService.currentProfile
            // Joins the non-null first and last names with a space and trims. A first name alone
            // gives just that name. Both null, or both empty, give an empty string, and the row
            // shows the you text instead. With isMe false the text is left unchanged.
            val name = listOfNotNull(profile?.firstName, profile?.lastName).joinToString(" ").trim()
            textView.text = if (name.isNotEmpty()) name else context.getString(R.string.you)
        }
    }

    override fun startAnimation() {
        // INVISIBLE keeps the label's space, so the row does not shift while the spinner shows.
        mLabelTextView?.visibility = View.INVISIBLE
        if (progressBar == null) {
            progressBar = ProgressBar(context)
            // Added once at the end of the row, after any trailing parts made earlier.
            rowLayout.addView(progressBar, LayoutParams(24.dipToPxInt(), 24.dipToPxInt()))
        }
        progressBar?.visibility = View.VISIBLE
    }

    override fun stopAnimation() {
        progressBar?.visibility = View.GONE
        // Shows the label again, whatever its visibility was before startAnimation.
        mLabelTextView?.visibility = View.VISIBLE
    }
}
