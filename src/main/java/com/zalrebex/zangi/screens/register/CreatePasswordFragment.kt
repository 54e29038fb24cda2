/*
 * The fragment builds the create-password step of registration from a CreatePasswordScreenUI and
 * hands a validated password to the hosting RegistrationActivity through the RegistrationNavigator
 * getter. The shared textWatcher enables the continue button only once both fields hold at least
 * six characters. The button click and the IME Done action on the confirm field both end in
 * submitPasswords, which runs an ordered chain of checks, stores the password and picks the next
 * registration step. onCreateView must assign registrationActivity before anything reads
 * registrationScreen, because that getter asserts non-null.
 */
package com.zalrebex.zangi.screens.register

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.chatinfo.ChatInfo
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.dipToPx
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ui.CreatePasswordScreenUI
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils

class CreatePasswordFragment : BaseZangiFragment() {
    private var titleTextView: TextView? = null
    private var passwordEditText: EditText? = null
    private var confirmPasswordEditText: EditText? = null
    private var continueButton: TextView? = null
    private var screenUi: CreatePasswordScreenUI? = null
    /**
     * Assigned in onCreateView by casting the host activity; the cast throws if the host is some
     * other activity type.
     */
    private var registrationActivity: RegistrationActivity? = null

    private val logTag: String? = CreatePasswordFragment::class.java.canonicalName

    /**
     * Exposes the activity as RegistrationNavigator; the !! throws NullPointerException whenever
     * registrationActivity is still null.
     */
    val registrationScreen: RegistrationNavigator
        get() = registrationActivity!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.info(logTag, "onCreateView")
        // context is null when the fragment is detached, so the application context is used
        // instead.
        val ui = if (context != null) CreatePasswordScreenUI(context!!) else CreatePasswordScreenUI(MainApplication.context!!)
        this.screenUi = ui
        registrationActivity = activity as RegistrationActivity?
        registrationScreen.setTitle(R.string.title_create_password)
        registrationScreen.setToolbarVisibility(true)
        registrationScreen.setBackIconVisibility(true)
        titleTextView = ui.titleText
        // Must come after titleTextView is assigned; otherwise the safe calls in updateTitle would
        // skip setting the title without any error.
        updateTitle()
        passwordEditText = ui.passwordEditText
        confirmPasswordEditText = ui.confirmPassword

        // Both fields get identical direction, alignment and visibility settings so they render
        // alike.
        UiUtils.setTextDirectionRtl(passwordEditText)
        UiUtils.setTextDirectionRtl(confirmPasswordEditText)
        UiUtils.setTextAlignmentStart(passwordEditText)
        UiUtils.setTextAlignmentStart(confirmPasswordEditText)
        UiUtils.setPasswordVisible(passwordEditText,false)
        UiUtils.setPasswordVisible(confirmPasswordEditText,false)
        // One listener serves both fields and tells them apart by view id.
        passwordEditText?.setOnEditorActionListener(editorActionListener)
        confirmPasswordEditText?.setOnEditorActionListener(editorActionListener)

        continueButton = ui.continueBtn
        UiUtils.setTextViewTint(continueButton, registrationActivity,R.color.app_main_color, R.color.app_main_color_transparent_50)

        // The screen enum is reset only while the activity is still alive.
        if (registrationActivity != null && !registrationActivity!!.isFinishing) {
            registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.NONE)
        }

        continueButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // String.valueOf on a null Editable gives the text "null", which then fails the
                // six-character check.
                val password = java.lang.String.valueOf(passwordEditText?.text)
                val confirmPassword = java.lang.String.valueOf(confirmPasswordEditText?.text)
                submitPasswords(password, confirmPassword)
            }
        })

        passwordEditText!!.addTextChangedListener(textWatcher)
        confirmPasswordEditText?.addTextChangedListener(textWatcher)
        return ui
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen always reopens the keyboard on the
        // first field.
        showKeyboardFor(passwordEditText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setting y changes translation relative to the current top, so it is reapplied after
        // every layout pass to keep the UI 60dp below the parent's top.
        screenUi?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                screenUi?.let {
                    it.y = dipToPx(60f)
                }
            }
        })
    }

    /**
     * Mirrors only the length rule of submitPasswords; for example "abcdef" with "abc" leaves the
     * button disabled, while "abcdef" with "abcxyz" enables it and leaves the mismatch to
     * submitPasswords.
     */
    private val textWatcher = object: TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val password = passwordEditText!!.text.toString()
            val confirmPassword = confirmPasswordEditText!!.text.toString()
            continueButton!!.isEnabled = password.length >= 6 && confirmPassword.length >= 6
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }
    }

    /**
     * Next and Done are consumed by returning true; any other action returns false so the system
     * handles it.
     */
    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    moveFocusToConfirmField(view.id)
                    return true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    submitFromConfirmField(view.id)
                    return true
                }
            }

            return false
        }
    }

    /**
     * Strings are read again so that a locale change shows up in the title, hints and button
     * without rebuilding the view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        registrationScreen.setTitle(R.string.title_create_password)

        passwordEditText?.hint = getString(R.string.enter_your_password)
        confirmPasswordEditText?.hint =getString(R.string.confirm_password_text_fild)
        continueButton?.text = getString(R.string.continue_txt)
    }

    /**
     * Checks run in order and the first failure shows its message, so "abc123" with "abc124"
     * passes the length checks and reports password_do_not_match; setListLoaded(true) runs before
     * any check, even when validation fails.
     */
    private fun submitPasswords(password: String, confirmPassword: String) {
        ContactsManagerHelper.setListLoaded(true)
        // Connectivity is tested first, so no validation message appears while offline.
        if (!isNetworkConnected()) showAlertMessage(R.string.not_connected)
        else if (password.isEmpty()) showInfoMessage(R.string.please_enter_password)
        else if (password.length < 6) showInfoMessage(R.string.password_not_correct)
        else if (confirmPassword.isEmpty()) showInfoMessage(R.string.confirm_password)
        else if (password != confirmPassword) showInfoMessage(R.string.password_do_not_match)
        else if (!UiHelper.isUrlSafe(password)) { showInfoMessage(R.string.space_in_password) }
        else {
            // On success the password is stored, then the flow goes to SET_PASSWORD normally, or,
            // in the forget-password flow, to REGISTER_USER for a new user and PIN_CODE otherwise.
            registrationScreen.password = password
            registrationScreen.setIsGeneratedPassword(true)

            if (!registrationScreen.getIsForgetPassword()) registrationScreen.show(RegistrationActivity.RegistrationStep.SET_PASSWORD)
            else {
                registrationScreen.setIsForgetPassword(false)

                val isNewUser = registrationScreen.isNewUser
                if (isNewUser) registrationScreen.show(RegistrationActivity.RegistrationStep.REGISTER_USER)
                else registrationScreen.show(RegistrationActivity.RegistrationStep.PIN_CODE)
            }
        }
    }

    /**
     * Only the confirm field's id submits; Done from any other field does nothing, yet the
     * listener still consumes it.
     */
    private fun submitFromConfirmField(id: Int) {
        when (id) {
            R.id.password_confirm_edit_text -> {
                val password = passwordEditText!!.text.toString()
                val confirmPassword = confirmPasswordEditText!!.text.toString()
                submitPasswords(password, confirmPassword)
            }
        }
    }

    /**
     * Only Next from the first field moves the keyboard to the confirm field; other ids do
     * nothing.
     */
    private fun moveFocusToConfirmField(id: Int) {
        when (id) {
            R.id.password_edit_text -> {
                showKeyboardFor(confirmPasswordEditText)
            }
        }
    }

    /**
     * The chat lookup key is the bare phone number when the user has an identity, otherwise the
     * zip code prepended, e.g. "374" plus "12345678" gives "37412345678". A found chat with a
     * non-zero count selects the change-password title; a missing chat, a null storage service or
     * a zero count selects the set-password title.
     */
    private fun updateTitle() {
        val zipCode = AppUtils.getIdentityZipCode()
        val phoneNumber = preferences.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
        val isIdentity = UserAccount.hasIdentity()

        var chat: ChatInfo? = null
        if (isIdentity) chat = MainApplication.commonStorageService?.getChatInfo(phoneNumber)
        else chat = MainApplication.commonStorageService?.getChatInfo(zipCode + phoneNumber)

        if (chat != null && chat.count != 0) titleTextView?.setText(R.string.my_account_change_password_title)
        else titleTextView?.setText(R.string.my_account_set_password_title)
    }
}
