/*
 * Shows the password step of registration or login and passes an accepted password to the hosting
 * registration activity. onCreateView builds the view from EnterPasswordScreenUI and wires the
 * continue button, the keyboard Done action, the forgot-password link and the change-number link.
 * A text watcher turns the continue button on and off at the 6-character mark. Both submit paths
 * lead into checkPassword, which reports offline state or empty, rejected or short input, and
 * otherwise stores the password on the navigator and opens the LOGIN_BY_PASSWORD step. All
 * navigation goes through getRegistrationScreen, which yields null once the activity is finishing,
 * so those calls are skipped then.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ui.EnterPasswordScreenUI
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import com.zalrebex.zangi.managers.RtlUtils
import com.zalrebex.zangi.core.utils.Logger

class EnterPasswordScreen : BaseZangiFragment() {
    companion object {
        /**
         * canonicalName is null for anonymous or local classes, so the fallback keeps TAG
         * non-null.
         */
        val TAG: String = EnterPasswordScreen::class.java.canonicalName ?: "EnterPasswordScreen"
    }

    /**
     * Set only in onCreate from the arguments; it stays null when there are none, and the layout
     * listener in onViewCreated acts only in that case.
     */
    private final var loginType: LoginActivity.ScreenEnum? = null
    private final var enterPasswordUi: EnterPasswordScreenUI? = null
    private final var passwordEditText: EditText? = null
    private final var continueButton: TextView? = null
    private final var listener: RegistrationCallbacks? = null
    private final var forgotPasswordView: View? = null
    private final var fadeAnimation: Animation? = null
    private final var changeNumberView: TextView? = null
    private final var registrationActivity: RegistrationActivity? = null
    /**
     * Argument key read in onCreate to choose loginType.
     */
    private final val screenEnumKey: String = "SCREENENUM"
    /**
     * Enables continue at 6 or more characters: "abc12" (5) leaves it disabled, "abc123" (6)
     * enables it; the Done key bypasses this and relies on checkPassword's own length check.
     */
    private var passwordWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            continueButton?.isEnabled = s.length >= 6
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }
    /**
     * Only the Done action submits; returning false for other actions leaves them to the default
     * handling.
     */
    private final val editorActionListener: TextView.OnEditorActionListener =
        TextView.OnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitIfPasswordField(textView.id)
                true
            } else {
                false
            }
        }
    /**
     * Clears the stored registration state, then picks the back target by comparing the link's
     * current text with change_email, the text onCreateView sets from the activity's screen type.
     */
    private final val changeNumberClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            clearRegistrationState()
            getRegistrationScreen()?.forgotBtnClickToBack(true)

            if (changeNumberView?.text == getString(R.string.change_email)) {
                registrationActivity?.onEmailSignIn(RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL)
            } else {
                registrationActivity?.onEmailSignIn(RegistrationActivity.RegistrationScreenType.BACK_TO_PHONE)
            }
        }
    }

    /**
     * Checks run in order and only the first failing one shows a message; the contacts list flag
     * is set before any check, whatever the outcome.
     */
    private final fun checkPassword(password: String) {
        ContactsManagerHelper.setListLoaded(true)
        if (!this.isNetworkConnected()) {
            this.showAlertMessage(R.string.not_connected)
        } else if (password.length == 0) {
            this.showAlertMessage(R.string.please_enter_your_password)
        } else if (!UiHelper.isUrlSafe(password)) {
            this.showInfoMessage(R.string.space_in_password)
        } else if (password.length < 6) {
            // Try again refocuses the field with the keyboard, and Forgot takes the same path as
            // the forgot-password link; the dialog is skipped when the activity is gone or
            // finishing.
            val forgotPasswordListener = DialogInterface.OnClickListener { _, _ ->
                handleForgotPasswordClick()
            }
            val tryAgainListener = DialogInterface.OnClickListener { _, _ ->
                showKeyboardFor(passwordEditText)
            }
            val activity = this.activity
            if (activity != null && !activity.isFinishing) {
                AlertDialogHelper.showTwoButtonDialog(
                    activity, R.string.invalid_passweord, R.string.password_not_correct,
                    R.string.button_try_again, R.string.forgot_pass_btn, tryAgainListener, forgotPasswordListener, false
                )
            }
        } else {
            // The password is stored and marked as user-entered (not generated) before show, so
            // the LOGIN_BY_PASSWORD step has it when it opens.
            hideKeyboard2(this.passwordEditText)
            getRegistrationScreen()?.setPassword(password)
            getRegistrationScreen()?.setIsGeneratedPassword(false)
            getRegistrationScreen()?.show(RegistrationActivity.RegistrationStep.LOGIN_BY_PASSWORD)
        }
    }

    /**
     * Manual-password mode leads to RESET_PASSWORD; otherwise forgotBtnClickToBack(true) runs and
     * PIN_CODE is shown. With no navigator, only the stored state is cleared.
     */
    private final fun handleForgotPasswordClick() {
        this.clearRegistrationState()
        val navigator: RegistrationNavigator? = this.getRegistrationScreen()
        if (navigator != null && navigator.isPasswordManuallyMode()) {
            getRegistrationScreen()?.show(RegistrationActivity.RegistrationStep.RESET_PASSWORD)
        } else {
            val currentNavigator: RegistrationNavigator? = this.getRegistrationScreen()
            if (currentNavigator != null && !currentNavigator.isPasswordManuallyMode()) {
                getRegistrationScreen()?.forgotBtnClickToBack(true)
                getRegistrationScreen()?.show(RegistrationActivity.RegistrationStep.PIN_CODE)
            }
        }
    }

    /**
     * Only the password field's Done action submits.
     */
    private final fun submitIfPasswordField(viewId: Int) {
        if (viewId == R.id.password_edit_text) {
            this.checkPassword(this.passwordEditText?.text.toString())
        }
    }

    /**
     * Re-applies the title, hint and button text so they come from the resources of the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getRegistrationScreen()?.setTitle(R.string.title_enter_password)
        passwordEditText?.hint = this.getString(R.string.enter_your_password)
        continueButton?.text = this.getString(R.string.continue_txt)
    }

    /**
     * loginType is set before super.onCreate. A value of 1 maps to Phone; anything else maps to
     * Email, including a missing key, since getInt then returns 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val arguments: Bundle? = this.arguments
        if (arguments != null) {
            val screenEnum: Int = arguments.getInt(this.screenEnumKey)
            val type: LoginActivity.ScreenEnum
            if (screenEnum == 1) {
                type = LoginActivity.ScreenEnum.Phone
            } else {
                type = LoginActivity.ScreenEnum.Email
            }

            this.loginType = type
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.info(TAG, "onCreateView")
        val isRtl: Boolean = RtlUtils.isRtl
        // Falls back to the application context when the fragment has none; the !! throws if that
        // is null as well.
        val uiContext: Context = this.context ?: MainApplication.getMainContext()!!

        val ui = EnterPasswordScreenUI(uiContext, isRtl, this.loginType)
        this.enterPasswordUi = ui
        getRegistrationScreen()?.setTitle(R.string.title_enter_password)
        getRegistrationScreen()?.setToolbarVisibility(true)
        getRegistrationScreen()?.setBackIconVisibility(true)

        // Fades from 20% to full opacity over 250 ms; it is started once, on the continue button,
        // further down.
        this.fadeAnimation = AlphaAnimation(0.2f, 1.0f)
        fadeAnimation?.duration = 250L
        fadeAnimation?.interpolator = AccelerateInterpolator()
        fadeAnimation?.repeatMode = 2

        this.passwordEditText = ui.passwordEditText
        UiUtils.setTextDirectionRtl(this.passwordEditText)
        UiUtils.setTextAlignmentStart(this.passwordEditText)
        passwordEditText?.setOnEditorActionListener(this.editorActionListener)

        this.continueButton = ui.continueBtn
        this.changeNumberView = ui.changeNumber
        this.registrationActivity = this.activity as? RegistrationActivity

        // The link reads change_email when the activity's current screen type is BACK_TO_EMAIL or
        // ENTER_PIN_FOR_EMAIL, and change_number otherwise; the click listener reads this text
        // back.
        if (registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL
            && registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.ENTER_PIN_FOR_EMAIL
        ) {
            changeNumberView?.text = context?.resources?.getString(R.string.change_number)
        } else {
            changeNumberView?.text = context?.resources?.getString(R.string.change_email)
        }

        changeNumberView?.setOnClickListener(this.changeNumberClickListener)

        UiUtils.setTextViewTint(
            this.continueButton, MainApplication.getMainContext(),
            R.color.app_main_color, R.color.app_main_color_transparent_50
        )
        // The password starts masked, and the checkbox below toggles its visibility.
        UiUtils.setPasswordVisible(this.passwordEditText, false)
        ui.showPasswordCheckBox?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                UiUtils.setPasswordVisible(passwordEditText, isChecked)
            }
        })

        passwordEditText?.addTextChangedListener(this.passwordWatcher)

        this.forgotPasswordView = ui.forgotPassword
        continueButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                checkPassword(passwordEditText?.text.toString())
            }
        })

        continueButton?.startAnimation(this.fadeAnimation)

        forgotPasswordView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                handleForgotPasswordClick()
            }
        })

        return ui
    }

    override fun onResume() {
        super.onResume()
        this.showKeyboardFor(this.passwordEditText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After each layout pass, when no login type came in the arguments, the UI's y position is
        // set to its heightView value.
        enterPasswordUi?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                if (loginType == null) {
                    enterPasswordUi?.y = enterPasswordUi?.heightView!!.toFloat()
                }
            }
        })
    }

    /**
     * Writes null to both persisted registration keys, so a later flow does not pick up the stored
     * values.
     */
    fun clearRegistrationState() {
        val engine = ZangiEngine.getInstance()
        engine.getStorageService().putValue("REGISTRATION_OBJACT", null, true)
        val currentEngine = ZangiEngine.getInstance()
        currentEngine.getStorageService().putValue("KILL_TIMER_TIME", null, true)
    }

    /**
     * The host activity serves as the navigator, and the cast requires it to be a
     * RegistrationActivity. Returns null while the fragment is detached or the activity is
     * finishing.
     */
    fun getRegistrationScreen(): RegistrationNavigator? {
        val activity = this.activity
        if (activity != null && !activity.isFinishing) {
            return activity as RegistrationActivity
        }
        return null
    }

    fun setListener(listener: RegistrationCallbacks?) {
        this.listener = listener
    }
}
