/*
 * Builds the add-contact screen entirely in code as a RelativeLayout that, during construction,
 * creates a ScrollView whose single RelativeLayout child holds the avatar, two name fields, a
 * hidden user-name row, lists of numbers and emails with an add row under each, a delete row and a
 * hidden info text. Each create method makes one view, gives it an id and RelativeLayout rules,
 * and adds it to a parent built just before. Later views are placed BELOW the ids of earlier ones,
 * and several dereference earlier fields with !!, so the call order in createViewForScroll must be
 * kept. The hasEmail flag decides which add row the delete row sits under. startAnimating and
 * stopAnimating add and remove a progress bar laid over the scroll view.
 */
package com.zalrebex.zangi.addcontact

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.managers.RtlUtils

/**
 * Only a (Context, Boolean) constructor exists, not the standard View constructors, so the class
 * can only be created from code; the annotation silences the lint warning about that.
 */
@SuppressLint("ViewConstructor")
class AddContactUI(context: Context, private var hasEmail: Boolean) : RelativeLayout(context) {

    /**
     * Starts as false and is replaced in init by RtlUtils.isRtl before any view is built;
     * createFirstName and createLastName read it with !!, so it must not be set to null.
     */
    private var isRTL: Boolean? = false

    /**
     * Public view fields are assigned while init runs and stay set afterwards; progressBar is the
     * exception and is only non-null between startAnimating and stopAnimating.
     */
    var avatarContainer: FrameLayout? = null
    var avatar: ImageView? = null
    var avatarText: TextView? = null
    var progressBar: ProgressBar? = null
    var firstName: EditText? = null
    var lastName: EditText? = null
    /**
     * Sole child of scrollView and parent of almost every other view; the rows are positioned
     * relative to each other inside it.
     */
    private var viewForScroll: RelativeLayout? = null
    private var scrollView: ScrollView? = null
    var numbersRecyclerView: RecyclerView? = null
    var emailsRecyclerView: RecyclerView? = null
    var addPhoneLayout: RelativeLayout? = null
    var addEmailLayout: RelativeLayout? = null
    private var addPhoneButton: ImageView? = null
    private var addEmailButton: ImageView? = null
    private var tvPhone: TextView? = null
    private var tvEmail: TextView? = null
    private var phoneDivider: View? = null
    private var emailDivider: View? = null
    private var deleteContactDivider: View? = null
    var deleteContactTextView: TextView? = null
    var deleteContactLayout: RelativeLayout? = null
    var infoTextView: TextView? = null
    var userNamedect: TextView? = null
    var userNameTextView: TextView? = null
    var userNameLayout: RelativeLayout? = null

    /**
     * RtlUtils is read before createScrollView because building the name fields depends on isRTL;
     * 18 on each side is the horizontal padding around everything, including the progress bar.
     */
    init {
        isRTL = RtlUtils.isRtl
        this.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.setPadding(dipToPxInt(18), dipToPxInt(0), dipToPxInt(18), 0)

        createScrollView()
    }

    /**
     * Makes the 24 by 24 icon at the start edge of the add-phone row; it must run after
     * addPhoneLayout exists and before createTvPhone, which places its text relative to this
     * button's id.
     */
    private fun crateAddPhoneButton() {
        addPhoneButton = ImageView(context)
        addPhoneButton?.id = R.id.add_contact_add_phone_button
        val params = LayoutParams(dipToPxInt(24), dipToPxInt(24))

        // START and END rules exist only from API 17 (JELLY_BEAN_MR1); older devices get the LEFT
        // and RIGHT rules instead, so those never flip for right-to-left text.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        addPhoneButton?.layoutParams = params

        addPhoneButton?.setImageResource(R.drawable.ic_add_contact_item)
        addPhoneLayout?.addView(addPhoneButton)
    }

    /**
     * Same icon as the phone row, but only centred vertically, inside addEmailLayout;
     * createTvEmail depends on its id, so it is built first.
     */
    private fun createAddEmailButton() {
        addEmailButton = ImageView(context)
        addEmailButton?.id = R.id.add_contact_add_email_button
        val params = LayoutParams(dipToPxInt(24), dipToPxInt(24))

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        addEmailButton?.layoutParams = params

        addEmailButton?.setImageResource(R.drawable.ic_add_contact_item)
        addEmailLayout?.addView(addEmailButton)
    }

    /**
     * Builds the fixed 44-high add-email row directly under the email list; its icon, label and
     * bottom divider are created in that order because the label is placed END_OF the icon.
     */
    private fun createAddEmailLayout() {
        addEmailLayout = RelativeLayout(context)
        addEmailLayout?.id = R.id.add_contact_add_email_layout_id
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(44))
        params.addRule(RelativeLayout.BELOW, emailsRecyclerView!!.id)
        addEmailLayout?.layoutParams = params

        createAddEmailButton()
        createTvEmail()
        createEmailDivider()
        viewForScroll?.addView(addEmailLayout)
    }

    /**
     * Builds the add-phone row under the numbers list. Its height wraps content: the label carries
     * a 20 bottom margin and the divider is placed below the label, so the row is roughly label
     * plus 20 plus 1.
     */
    private fun createAddPhoneLayout() {
        addPhoneLayout = RelativeLayout(context)
        addPhoneLayout?.id = R.id.add_contact_add_phone_layout_id
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.BELOW, numbersRecyclerView!!.id)
        addPhoneLayout?.layoutParams = params

        crateAddPhoneButton()
        createTvPhone()
        createPhoneDivider()
        viewForScroll?.addView(addPhoneLayout)
    }

    /**
     * The avatar fills its 70 by 70 container, cropping the image to cover it, with a background
     * drawable behind the default group image.
     */
    private fun createAvatar() {
        avatar = ImageView(context)
        avatar?.id = R.id.add_contact_avatar_id
        avatar?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        avatar?.background = ContextCompat.getDrawable(context, R.drawable.add_contact_background)
        avatar?.setImageResource(R.drawable.ic_group_avatar_2)
        avatar?.scaleType = ImageView.ScaleType.CENTER_CROP
        avatarContainer?.addView(avatar)
    }

    /**
     * Creates the first child of viewForScroll; with no position rules it sits at the top start,
     * and the name fields and numbers list are placed relative to its id.
     */
    private fun createAvatarContainer() {
        avatarContainer = FrameLayout(context)
        avatarContainer?.id = R.id.add_contact_avatar_layout
        val params = LayoutParams(dipToPxInt(70), dipToPxInt(70))
        avatarContainer?.layoutParams = params

        createAvatar()

        viewForScroll?.addView(avatarContainer)
    }

    /**
     * White bold text sized to fill the avatar container and added on top of the avatar image.
     */
    private fun createAvatarText() {
        avatarText = TextView(context)
        avatarText?.id = R.id.add_contact_avatar_text_id
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.gravity = RelativeLayout.CENTER_IN_PARENT

        avatarText?.layoutParams = params
        avatarText?.setTextColor(ContextCompat.getColor(MainApplication.instance, R.color.color_white))
        avatarText?.typeface = Typeface.DEFAULT_BOLD
        avatarContainer?.addView(avatarText)
    }

    /**
     * A 1-high line pinned to the bottom of the delete row.
     */
    private fun createDeleteContactDivider() {
        deleteContactDivider = View(context)
        deleteContactDivider?.id = R.id.delete_contact_divider_id
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(1))

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        deleteContactDivider?.layoutParams = params
        deleteContactDivider?.setBackgroundColor(ContextCompat.getColor(MainApplication.instance, R.color.divider_color))
        deleteContactLayout?.addView(deleteContactDivider)
    }

    /**
     * Builds a 34-high row with a click-ripple background. With hasEmail true it sits 44 below the
     * add-email row; otherwise 13 below the add-phone row. Both rows are always built, so either
     * !! finds a view.
     */
    private fun createDeleteContactLayout() {
        deleteContactLayout = RelativeLayout(context)
        deleteContactLayout?.id = R.id.delete_contact_layout_id
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(34))

        if (hasEmail) {
            params.addRule(RelativeLayout.BELOW, addEmailLayout!!.id)
            params.topMargin = dipToPxInt(44)
        } else {
            params.addRule(RelativeLayout.BELOW, addPhoneLayout!!.id)
            params.topMargin = dipToPxInt(13)
        }

        deleteContactLayout?.layoutParams = params
        deleteContactLayout?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        // createInfoTextView checks this visibility to choose its anchor, so it must be set before
        // that method runs.
        deleteContactLayout?.visibility = View.VISIBLE

        createDeleteContactTextView()
        createDeleteContactDivider()
        viewForScroll?.addView(deleteContactLayout)
    }

    /**
     * Red label centred in the delete row, at 16sp with 4 extra bottom padding added to whatever
     * padding the TextView already had.
     */
    private fun createDeleteContactTextView() {
        deleteContactTextView = TextView(context)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        deleteContactTextView?.layoutParams = params

        deleteContactTextView?.text = context?.getString(R.string.delete_contact)
        deleteContactTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        deleteContactTextView?.setTextColor(ContextCompat.getColor(MainApplication.instance, R.color.app_red_1))
        deleteContactTextView?.setPadding(deleteContactTextView!!.paddingLeft, deleteContactTextView!!.paddingTop, deleteContactTextView!!.paddingRight, deleteContactTextView!!.paddingBottom + dipToPxInt(4))
        deleteContactLayout?.addView(deleteContactTextView)
    }

    /**
     * Divider pinned to the bottom edge of the fixed-height add-email row, unlike the phone
     * divider, which is placed below its label.
     */
    private fun createEmailDivider() {
        emailDivider = View(context)
        emailDivider?.id = R.id.email_divider_id
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(1))

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        emailDivider?.layoutParams = params
        emailDivider?.setBackgroundColor(ContextCompat.getColor(MainApplication.instance, R.color.divider_color))
        addEmailLayout?.addView(emailDivider)
    }

    /**
     * Placed 44 below the add-phone row by referring to its id constant; RelativeLayout resolves
     * that id among its children when it lays them out.
     */
    private fun createEmailsRecyclerView() {
        emailsRecyclerView = RecyclerView(context)
        emailsRecyclerView?.id = R.id.add_contact_email_recycler_view
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        params.addRule(RelativeLayout.BELOW, R.id.add_contact_add_phone_layout_id)
        params.topMargin = dipToPxInt(44)

        emailsRecyclerView?.layoutParams = params
        emailsRecyclerView?.layoutManager = LinearLayoutManager(context)
        emailsRecyclerView?.itemAnimator = DefaultItemAnimator()
        // With nested scrolling off and a WRAP_CONTENT height, the list takes the height of its
        // items and the outer ScrollView does all the scrolling.
        emailsRecyclerView?.isNestedScrollingEnabled = false

        viewForScroll?.addView(emailsRecyclerView)
    }

    /**
     * First-name field placed after the avatar container; the 20 gap goes on the left when isRTL
     * is false and on the right when it is true, so it falls between the avatar and the field in
     * either direction.
     */
    private fun createFirstName() {
        firstName = EditText(context)
        firstName?.id = R.id.add_contact_first_name_id
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.add_contact_avatar_layout)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.add_contact_avatar_layout)
        }
        if (!isRTL!!) {
            params.leftMargin = dipToPxInt(20)
        } else {
            params.rightMargin = dipToPxInt(20)
        }
        firstName?.layoutParams = params

        firstName?.hint = this.resources.getString(R.string.first_name)
        firstName?.setHintTextColor(ContextCompat.getColor(MainApplication.instance, R.color.color_add_contact_hint_text))
        // Plain text input with each word's first letter capitalised by the keyboard.
        firstName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS

        // The custom background is applied only on API 17 and up; older devices keep the default
        // EditText background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            firstName?.setBackgroundResource(R.drawable.edit_text_bg)
        }
        viewForScroll?.addView(firstName)
    }

    /**
     * Builds the hidden info text, 72 below its anchor, at 14sp with 16 extra bottom padding.
     */
    private fun createInfoTextView() {
        infoTextView = TextView(context)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // In the build order used here, the delete row has just been made VISIBLE, so the text is
        // placed below it; the email-list branch is taken only if that visibility changes.
        if (deleteContactLayout?.visibility == View.VISIBLE) {
            params.addRule(RelativeLayout.BELOW, deleteContactLayout!!.id)
        } else {
            params.addRule(RelativeLayout.BELOW, emailsRecyclerView!!.id)
        }

        params.topMargin = dipToPxInt(72)
        infoTextView?.layoutParams = params

        infoTextView?.visibility = View.GONE
        infoTextView?.text = context?.getString(R.string.enter_internal_number_desc)
        infoTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        infoTextView?.setTextColor(ContextCompat.getColor(MainApplication.instance, R.color.color_add_contact_hint_text))
        infoTextView?.setPadding(infoTextView!!.paddingLeft, infoTextView!!.paddingTop, infoTextView!!.paddingRight, infoTextView!!.paddingBottom + dipToPxInt(16))
        viewForScroll?.addView(infoTextView)
    }

    /**
     * Last-name field, under first name and after the avatar, with the same 20 start-side gap
     * chosen by isRTL.
     */
    private fun createLastName() {
        lastName = EditText(context)
        lastName?.id = R.id.add_contact_last_name_id
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.add_contact_avatar_layout)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.add_contact_avatar_layout)
        }

        // Depends on firstName already having been built, so createFirstName must run first.
        params.addRule(RelativeLayout.BELOW, firstName!!.id)
        if (!isRTL!!) {
            params.leftMargin = dipToPxInt(20)
        } else {
            params.rightMargin = dipToPxInt(20)
        }
        lastName?.layoutParams = params

        lastName?.hint = this.resources.getString(R.string.last_name)
        lastName?.setHintTextColor(ContextCompat.getColor(MainApplication.instance, R.color.color_add_contact_hint_text))
        lastName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lastName?.setBackgroundResource(R.drawable.edit_text_bg)
        }
        viewForScroll?.addView(lastName)
    }

    /**
     * Numbers list placed 30 below the avatar container, with a vertical LinearLayoutManager and
     * the default add and remove animations.
     */
    private fun createNumbersRecyclerView() {
        numbersRecyclerView = RecyclerView(context)
        numbersRecyclerView?.id = R.id.add_contact_numbers_recycler_view
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        params.addRule(RelativeLayout.BELOW, R.id.add_contact_avatar_layout)
        params.topMargin = dipToPxInt(30)

        numbersRecyclerView?.layoutParams = params
        numbersRecyclerView?.layoutManager = LinearLayoutManager(context)
        numbersRecyclerView?.itemAnimator = DefaultItemAnimator()
        numbersRecyclerView?.isNestedScrollingEnabled = false

        viewForScroll?.addView(numbersRecyclerView)
    }

    private fun createPhoneDivider() {
        phoneDivider = View(context)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPxInt(1))

        params.addRule(RelativeLayout.BELOW, tvPhone!!.id)
        phoneDivider?.layoutParams = params
        phoneDivider?.setBackgroundColor(ContextCompat.getColor(MainApplication.instance, R.color.divider_color))
        addPhoneLayout?.addView(phoneDivider)
    }

    /**
     * Builds a 55 by 55 spinner centred in this layout itself, not in the scroll content, so it
     * stays centred whatever the scroll position is; it starts GONE.
     */
    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        val params = LayoutParams(dipToPxInt(55), dipToPxInt(55))
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBar?.layoutParams = params
        progressBar?.visibility = View.GONE
        this.addView(progressBar)
    }

    /**
     * Builds the single scrolling container; fillViewport stretches its child to the visible
     * height when the content is shorter than the screen.
     */
    private fun createScrollView() {
        scrollView = ScrollView(context)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        scrollView?.layoutParams = params
        scrollView?.isFillViewport = true

        // Builds all content and attaches it to scrollView before scrollView is added to this
        // layout.
        createViewForScroll()


        this.addView(scrollView)
    }

    /**
     * Label placed 6 after the email icon and centred vertically in the row; marginStart is used
     * from API 17 and leftMargin below that.
     */
    private fun createTvEmail() {
        tvEmail = TextView(context)
        tvEmail?.id = R.id.add_contact_email_text_button
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, addEmailButton!!.id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, addEmailButton!!.id)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = dipToPxInt(6)
        } else {
            params.leftMargin = dipToPxInt(6)
        }
        tvEmail?.layoutParams = params
        tvEmail?.text = context.getString(R.string.add_contact_email)
        tvEmail?.setTextColor(ContextCompat.getColor(MainApplication.instance, R.color.conversation_screen_contact_name_color))
        tvEmail?.textSize = 16f
        addEmailLayout?.addView(tvEmail)
    }

    /**
     * Label placed 6 after the phone icon with a 20 bottom margin, which gives the add-phone row
     * its height.
     */
    private fun createTvPhone() {
        tvPhone = TextView(context)
        tvPhone?.id = R.id.add_contact_phone_text_button
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, addPhoneButton!!.id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, addPhoneButton!!.id)
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = dipToPxInt(6)
        } else {
            params.leftMargin = dipToPxInt(6)
        }
        params.bottomMargin = dipToPxInt(20)
        tvPhone?.layoutParams = params
        // When AppConstants.isFlagX is false it shows the add_zangi_number_text string; otherwise
        // it shows add_contact_phone.
        tvPhone?.text = if (!AppConstants.isFlagX) context.getString(R.string.add_zangi_number_text) else context.getString(R.string.add_contact_phone)
        tvPhone?.setTextColor(ContextCompat.getColor(MainApplication.instance, R.color.conversation_screen_contact_name_color))
        tvPhone?.textSize = 16f
        addPhoneLayout?.addView(tvPhone)
    }

    /**
     * Builds the static label at the start of the user-name row, in black at 16sp.
     */
    private fun createUserNameDesc() {
        userNamedect = TextView(context)
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        userNamedect?.layoutParams = params

        userNamedect?.text = context?.getString(R.string.user_name)
        userNamedect?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        userNamedect?.setTextColor(ContextCompat.getColor(MainApplication.instance, R.color.color_black))
        userNameLayout?.addView(userNamedect)
    }

    /**
     * The user-name row sits 15 below last name and starts GONE, so it takes no space until it is
     * shown.
     */
    private fun createUserNameLayout() {
        userNameLayout = RelativeLayout(context)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        params.addRule(RelativeLayout.BELOW, lastName!!.id)
        params.topMargin = dipToPxInt(15)
        userNameLayout?.layoutParams = params

        userNameLayout?.visibility = View.GONE

        createUserNameDesc()
        createUserNameTextView()

        viewForScroll?.addView(userNameLayout)
    }

    /**
     * Value text placed 6 after the label, empty until text is set on it; it needs userNamedect to
     * exist already.
     */
    private fun createUserNameTextView() {
        userNameTextView = TextView(context)
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, userNamedect!!.id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, userNamedect!!.id)
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = dipToPxInt(6)
        } else {
            params.leftMargin = dipToPxInt(6)
        }
        params.bottomMargin = dipToPxInt(20)
        userNameTextView?.layoutParams = params
        userNameTextView?.setTextColor(ContextCompat.getColor(MainApplication.instance, R.color.color_black))
        userNameTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        userNameLayout?.addView(userNameTextView)
    }

    /**
     * Builds the scroll content in dependency order: avatar, names and user-name row first,
     * because later rules refer to their ids and several steps use !! on fields set by earlier
     * steps.
     */
    private fun createViewForScroll() {
        viewForScroll = RelativeLayout(context)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        viewForScroll?.layoutParams = params
        // Adds 30 top padding before the avatar, on top of the outer 18 side padding.
        viewForScroll?.setPadding(0, dipToPxInt(30), 0, 0)

        createAvatarContainer()
        createFirstName()
        createLastName()

        createUserNameLayout()
        // Then the number rows and their add button, the email rows and theirs, the delete row and
        // the info text, each placed below the one before it.
        createNumbersRecyclerView()
        createAddPhoneLayout()
        createEmailsRecyclerView()
        createAddEmailLayout()
        createDeleteContactLayout()
        createInfoTextView()

        scrollView?.addView(viewForScroll)
    }

    /**
     * Sets the enabled state of the avatar container and both name fields to exactly the value
     * passed in; the lists and rows are left as they are.
     */
    fun changeEnabling(isProgressRunning: Boolean) {
        avatarContainer?.isEnabled = isProgressRunning
        firstName?.isEnabled = isProgressRunning
        lastName?.isEnabled = isProgressRunning
    }

    /**
     * Creates the spinner on first use and brings it to the front so it draws over the scroll
     * view. A second call while it exists only makes it visible again.
     */
    fun startAnimating() {
        if (progressBar == null) {
            createProgressBar()
            progressBar?.bringToFront()
        }

        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Hides the spinner, removes it from the layout and clears the field, so the next
     * startAnimating builds a new one. Any exception from removeView is caught and the field is
     * still cleared. When there is no spinner, the call does nothing.
     */
    fun stopAnimating() {
        progressBar?.visibility = View.GONE

        if (progressBar != null) {
            try {
                this.removeView(progressBar)
            } catch (e: Exception) {
                e.message
            }

            progressBar = null
        }
    }
}
