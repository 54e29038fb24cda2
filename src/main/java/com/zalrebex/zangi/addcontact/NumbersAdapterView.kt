/*
 * Builds one phone-number row in code, with a delete icon, a label, a loading spinner, a number
 * field and a bottom divider, and keeps a bound PhoneNumberInfo in step with what is typed.
 * configureItem attaches the item and fills the field, and each text change goes to onTextChanged.
 * That method checks length and digits locally and, unless PHONE_NUMBER_MODE is set, sends a
 * CheckUserRequest for the parsed number. The reply comes back through checkNumberRequestResponse,
 * which drops it if the field has changed since and otherwise sets isVerified on the item. The
 * item's isValid flag marks a check in flight and drives the spinner, while the divider color
 * shows the outcome: red for rejected input, green for a verified number.
 */
package com.zalrebex.zangi.addcontact

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.userlookup.CheckUserRequest
import com.zalrebex.zangi.core.utils.BuildFlags
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneNumberInfo
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.UserInfo
import com.zalrebex.zangi.core.utils.UserInfoList
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.screens.setMarginEndCompat
import com.zalrebex.zangi.utils.UiHelper

/**
 * The only constructor takes isFromEdit, so the view is built in code; isFromEdit true gives a
 * read-only row with no delete button.
 */
@SuppressLint("ViewConstructor")
class NumbersAdapterView : RelativeLayout {
    private var deleteButton: ImageView? = null
    private var tvNumberLabel: TextView? = null
    private var progressBar: LottieAnimationView? = null
    private var divider: View? = null
    private var inputField: EditText? = null

    /**
     * Item bound by configureItem; typing writes the number and flags into it, and isValid here
     * means a server check is pending.
     */
    private var eco: PhoneNumberInfo? = null

    private var isFromEdit: Boolean = false

    constructor(context: Context, isFromEdit: Boolean) : super(context) {
        // Set before the create calls below, because they read it to hide or disable children.
        this.isFromEdit = isFromEdit
        id = R.id.number_adapter_main_layout
        layoutParams = LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            context.resources?.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size) ?: 0
        )

        gravity = Gravity.CENTER_VERTICAL

        isClickable = true
        isFocusable = true

        // Order matters: createTvNumberLabel anchors to deleteButton's id with !!, so the delete
        // button must be created before the label.
        createDeleteButton()
        createTvNumberLabel()
        createProgressBar()
        createContactNumber()
        createDivider()

        addObservers()
    }

    private fun addObservers() {
        // After a registration succeeds, a check still marked pending is sent again for the
        // field's current text through onTextChanged.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.REGISTRATION_SUCCESS) {
            eco?.let {
                if (it.isValid) {
                    onTextChanged(inputField?.text.toString())
                }
            }
        }
    }

    private fun createContactNumber() {
        inputField = EditText(context)

        this.inputField?.id = R.id.number_adapter_contact_number

        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The 150dp start is the 24dp delete button plus the 6dp gap plus the label's 120dp
        // maximum width, and the 36dp end keeps text clear of the 25dp spinner at the right.
        layoutParams.addRule(CENTER_VERTICAL)
        if (SDK_INT >= JELLY_BEAN_MR1) {
            layoutParams.marginStart = dipToPxInt(150)
        } else {
            layoutParams.leftMargin = dipToPxInt(150)
        }

        layoutParams.setMarginEndCompat(dipToPxInt(36))

        this.inputField?.layoutParams = layoutParams
        this.inputField?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.conversation_empty_screen_tv_color
            )
        )
        this.inputField?.textSize = 18f

        if (!BuildFlags.PHONE_NUMBER_MODE) this.inputField?.hint = context.getString(R.string.add_zangi_number_text)
        else this.inputField?.hint = context.getString(R.string.add_contact_phone)
        this.inputField?.setPadding(0, dipToPxInt(4), 0, 0)
        this.inputField?.ellipsize = TextUtils.TruncateAt.END
        // In edit mode the number cannot be typed, but configureItem's setText still fires the
        // watcher below.
        if (isFromEdit) {
            this.inputField?.isClickable = false
            this.inputField?.isEnabled = false
        }

        this.inputField?.setHintTextColor(
            ContextCompat.getColor(
                context,
                R.color.color_add_contact_hint_text
            )
        )
        this.inputField?.inputType = InputType.TYPE_CLASS_PHONE
        // On API 17 and up the field's default background is dropped, leaving the divider as the
        // row's only line.
        if (SDK_INT >= JELLY_BEAN_MR1) {
            this.inputField?.background = null
        }

        this.inputField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Forwards to the view's own onTextChanged(String) overload, not to this watcher
                // method.
                onTextChanged(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        this.addView(this.inputField)
    }

    private fun createDeleteButton() {
        deleteButton = ImageView(context)
        deleteButton?.id = R.id.number_adapter_delete_button

        val layoutParams = LayoutParams(dipToPxInt(24), dipToPxInt(24))
        layoutParams.addRule(CENTER_VERTICAL)
        deleteButton?.layoutParams = layoutParams
        // Edit rows have no delete button, and the label then sits at the row's start.
        if (isFromEdit) {
            deleteButton?.visibility = View.GONE
        }
        deleteButton?.setImageResource(R.drawable.ic_remove_contact_item)

        this.addView(deleteButton)
    }

    private fun createDivider() {
        divider = View(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dipToPxInt(1))
        // Pinned to the bottom; its color is the row's validation signal.
        layoutParams.addRule(ALIGN_PARENT_BOTTOM)

        divider?.layoutParams = layoutParams
        divider?.setBackgroundColor(
            ContextCompat.getColor(
                MainApplication.getMainContext(),
                R.color.divider_color
            )
        )

        this.addView(divider)
    }

    private fun createProgressBar() {
        progressBar = LottieAnimationView(context)
        progressBar?.id = R.id.lottie_progress_bar_id
        progressBar?.setAnimation("blue_loading_animation.json")
        val layoutParams = LayoutParams(dipToPxInt(25), dipToPxInt(25))
        layoutParams.addRule(CENTER_VERTICAL)
        layoutParams.addRule(ALIGN_PARENT_RIGHT)
        if (SDK_INT >= JELLY_BEAN_MR1) {
            layoutParams.marginStart = dipToPxInt(150)
        } else {
            layoutParams.leftMargin = dipToPxInt(150)
        }
        progressBar?.layoutParams = layoutParams
        // Hidden until startProgress runs for a check.
        progressBar?.hidden(true)
        this.addView(progressBar)
    }


    private fun createTvNumberLabel() {
        tvNumberLabel = TextView(context)
        tvNumberLabel?.id = R.id.number_adapter_tv_label

        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(CENTER_VERTICAL)
        // Only when the delete button is shown is the label placed 6dp after it.
        if (!isFromEdit) {
            if (SDK_INT >= JELLY_BEAN_MR1) {
                layoutParams.addRule(END_OF, deleteButton!!.id)
            } else {
                layoutParams.addRule(RIGHT_OF, deleteButton!!.id)
            }
            if (SDK_INT >= JELLY_BEAN_MR1) {
                layoutParams.marginStart = dipToPxInt(6)
            } else {
                layoutParams.leftMargin = dipToPxInt(6)
            }
        }

        tvNumberLabel?.layoutParams = layoutParams
        tvNumberLabel?.text = context.getString(R.string.title_mobile)
        // Capped at 120dp and ellipsized so a long label cannot run into the field's 150dp start.
        tvNumberLabel?.maxWidth = dipToPxInt(120)
        tvNumberLabel?.isSingleLine = true
        if (isFromEdit) {
            tvNumberLabel?.isClickable = false
            tvNumberLabel?.isEnabled = false
        }
        tvNumberLabel?.ellipsize = TextUtils.TruncateAt.END
        tvNumberLabel?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.conversation_screen_contact_name_color
            )
        )
        tvNumberLabel?.textSize = 16f

        this.addView(tvNumberLabel)
    }

    /**
     * Playback starts only if not already animating, so repeated calls on every keystroke do not
     * restart the animation.
     */
    private fun startProgress() {
        progressBar?.hidden(false)
        progressBar?.loop(true)
        if (progressBar?.isAnimating == false) {
            progressBar?.playAnimation()
        }
    }

    /**
     * Cancels only a running animation, so calling this when nothing is pending is harmless.
     */
    private fun stopProgress() {
        progressBar?.hidden(true)
        progressBar?.loop(false)
        if (progressBar?.isAnimating == true) {
            progressBar?.cancelAnimation()
        }
    }

    /**
     * The pending flag and spinner are cleared once the response matches the number now in the
     * field, so such a response ends the pending state, including those that return early.
     */
    fun checkNumberRequestResponse(response: Any?, checkedNumber: String) {
        // The request callback may arrive off the main thread, and the views below are changed.
        runOnMainThread {

            val userInfoList = UserInfoList(response as? List<HashMap<String, Any>>)

            // Parsed the same way onTextChanged parsed it, so it can be compared with
            // checkedNumber.
            val phoneNumber =
                AppUtils.parsePhoneNumberWithoutPlus(
                    inputField?.text.toString(),
                    AppUtils.getIdentityZipCode(),
                    false
                ) ?: inputField?.text.toString()
            // A response for a number that is no longer in the field is ignored.
            if (checkedNumber != phoneNumber) return@runOnMainThread
            // The pending flag is cleared before any branch returns, so the spinner stops whatever
            // the outcome.
            this.eco?.isValid = false
            stopProgress()
            // All plus signs are removed: "+1234567" becomes "1234567", the form a username is
            // compared against.
            val phoneNumber1 =
                if (phoneNumber.startsWith("+")) phoneNumber.replace("+", "") else phoneNumber

            // A first user with another username, or no user at all, turns the divider red;
            // isVerified stays false as onTextChanged left it.
            if (userInfoList.getUsers().isNotEmpty() && userInfoList.getUsers()[0].getUsername() != phoneNumber1) {
                divider?.setBackgroundColor(
                    ContextCompat.getColor(
                        MainApplication.getMainContext(),
                        R.color.app_red_1
                    )
                )
                return@runOnMainThread
            } else if (userInfoList.getUsers().size == 0) {
                divider?.setBackgroundColor(
                    ContextCompat.getColor(
                        MainApplication.getMainContext(),
                        R.color.app_red_1
                    )
                )
                return@runOnMainThread
            } else if (checkedNumber != userInfoList.getUsers()[0].getUsername() && checkedNumber != '+'.plus(
                    userInfoList.getUsers()[0].getUsername() ?: ""
                )
            ) {
                // the answer belongs to another number than the one that was checked
                return@runOnMainThread
            } else if (!userInfoList.getUsers()[0].isRegistered()) {
                // A matching user who is not registered counts as not verified.
                this.eco?.isVerified = false
                divider?.setBackgroundColor(
                    ContextCompat.getColor(
                        MainApplication.getMainContext(),
                        R.color.app_red_1
                    )
                )
                return@runOnMainThread
            }

            // The raw field text is stored, not the parsed form that was checked.
            this.eco?.number = inputField?.text.toString()
            this.eco?.isVerified = true
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.getMainContext(),
                    R.color.color_green
                )
            )
        }
    }

    fun configureItem(
        itemSource: PhoneNumberInfo
    ) {
        // Assigned before setText, because setText fires the watcher and onTextChanged must write
        // into this item, not the previous one.
        eco = itemSource
        // This can already start a check and set isValid and the divider, before the spinner and
        // divider steps below.
        inputField?.setText(itemSource.number)
        inputField?.requestFocus()
        inputField?.setTextIsSelectable(true)
        tvNumberLabel?.text = itemSource.type

        // A pending check shows the spinner.
        if (eco?.isValid == true) {
            startProgress()
        } else {
            stopProgress()
        }

        // In PHONE_NUMBER_MODE the divider never turns green here, even though onTextChanged marks
        // every number verified.
        if (eco?.isVerified == true && !BuildFlags.PHONE_NUMBER_MODE) {
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.getMainContext(),
                    R.color.color_green
                )
            )
        } else {
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.getMainContext(),
                    R.color.divider_color
                )
            )
        }
    }

    fun onTextChanged(text: String) {
        // The item always holds the current text, valid or not.
        eco?.number = text
        // No server check in this mode: any text counts as verified and the divider is left
        // unchanged.
        if (BuildFlags.PHONE_NUMBER_MODE) {
            eco?.isVerified = true
            return
        }
        // For example "1234" (4 characters) is rejected at once, with no request sent.
        if (text.length < 5) {
            eco?.isVerified = false
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.getMainContext(),
                    R.color.app_red_1
                )
            )
        } else if (!UiHelper.isNumeric(text.replace("+", ""))) {
            eco?.isVerified = false
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.getMainContext(),
                    R.color.app_red_1
                )
            )
        } else {
            // If parsing yields null, the typed text itself is sent and later compared.
            val formatedNumber = AppUtils.parsePhoneNumberWithoutPlus(
                text,
                AppUtils.getIdentityZipCode(),
                false
            ) ?: text

            startProgress()
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.getMainContext(),
                    R.color.divider_color
                )
            )

            // Not verified until a matching response arrives; isValid marks the check as in
            // flight.
            eco?.isVerified = false
            eco?.isValid = true

            val listOfNumb = mutableListOf<String>()
            listOfNumb.add(formatedNumber)
            // With an error the response is not handled, so isValid stays true and the spinner
            // keeps running until the text changes or a REGISTRATION_SUCCESS notification resends
            // the check.
            CheckUserRequest(listOfNumb, ArrayList()).sendRequestAsync { response, error, _ ->
                if (error == null) {
                    checkNumberRequestResponse(response, formatedNumber)
                }
            }
        }
    }
}
