/*
 * Drives a screen where a user either signs in with a nickname and password or creates a new
 * account with them. onCreateView builds or reuses the view, loads the device fields and starts a
 * background country lookup. The action button then validates the inputs and calls
 * signInWithNickname or registerAccount, chosen by the view's isHaveAccount flag. Both requests go
 * through the contacts store with a ResultCallback that shows a progress dialog first, then on
 * success stores the returned access token and number in the engine's config service and hands the
 * user data to the RegistrationFlowCallbacks, which switches screens. The shared fields (country,
 * device info, nikeName, password) must all be filled before a request is sent, while keypad
 * height reports from KeypadPopup move the floating button.
 */
package com.zalrebex.zangi.screens.register

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.show
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.calc.country.CountryInfo
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.zalrebex.zangi.keypad.KeypadHeightListener
import com.zalrebex.zangi.keypad.KeypadPopup
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.UUID

/**
 * Listens for keypad height changes only while resumed, because the listener is attached in
 * onResume and removed in onPause.
 */
class LoginViaNikeNameFragment : BaseZangiFragment(), KeypadHeightListener {

    companion object {
        private const val LOG_TAG = "LoginViaNikeNameFragment"
        /**
         * Public copy of LOG_TAG, readable from outside the class.
         */
        val tag = LOG_TAG
    }

    /**
     * Used by isPasswordLongEnough, so for example a 7-character password is rejected and an
     * 8-character one passes.
     */
    private val MINIMUM_PASSWORD_LENGTH = 8

    /**
     * Stays empty until the background lookup posts a result, and while it is empty both request
     * paths are blocked and the action button shows a server error instead.
     */
    private var countryCode = ""
    private var countryPhoneCode = ""
    private var countryName = ""
    /**
     * Read from the config service in initDeviceInfo with an empty-string default, and sent with
     * both requests.
     */
    private var storedToken: String? = null
    /**
     * Set by validateInputs only when the trimmed nickname passes its length check.
     */
    private var nikeName: String? = null

    private var password: String? = null


    /**
     * Only filled in register mode, and only registerAccount requires it to be non-null.
     */
    private var confirmPassword: String? = null
    private var debugMode = false
    /**
     * Receives user data and screen changes. While it is null, results still update stored config
     * but no screen change happens.
     */
    private var callback: RegistrationFlowCallbacks? = null
    /**
     * Recreated on each onCreateView. It reports keypad heights to this fragment between onResume
     * and onPause.
     */
    private var presenter: KeypadPopup? = null

    private var rootView: LoginViaNikeNameView? = null
    /**
     * Holds a negative keypad value seen while the button sat at or below the 16dp margin, and is
     * later subtracted from positive heights.
     */
    private var keyboardOffset: Int? = null



    /**
     * All of these fields are filled by initLanguage and initDeviceInfo. Every one of them must be
     * non-null before either request is sent.
     */
    private var languageHelper: DeviceInfo? = null
    private var deviceUdid: String? = null
    private var deviceModel: String? = null
    private var osVersion: String? = null
    private var appVersion: String? = null
    private var engineUrl: String? = null
    private var encodedLanguage: String? = null
    private var clientType: String? = null

    fun getCallback(): RegistrationFlowCallbacks? {
        return callback
    }

    /**
     * Example: in register mode (isHaveAccount false) it switches to sign-in mode and returns
     * false. In sign-in mode, or when there is no view, it changes nothing and returns true.
     */
    fun toggleHaveAccount(): Boolean {
        var toggle = false
        if (rootView?.isHaveAccount == false) {
            rootView?.isHaveAccount = true
        } else {
            toggle = true
        }
        return toggle
    }



    fun setCallback(callback: RegistrationFlowCallbacks?) {
        this.callback = callback
    }

    /**
     * Each call starts a new plain thread, because getLocation is a blocking call and must stay
     * off the main thread.
     */
    private fun fetchCountryCode(onDone: (() -> Unit)? = null) {
        val thread = Thread {
            val serverResult = HttpServiceImpl.getInstance().getLocation(false)
            handleCountryResponse(serverResult, onDone)
        }
        thread.start()
    }

    /**
     * Runs on the worker thread. The lookup runs here, and countryCode and the remaining
     * country fields are set on the main thread. If there is no body or no "countryCode" key,
     * countryCode stays empty and the action button keeps showing the server error. onDone runs in
     * every case.
     */
    private fun handleCountryResponse(
        serverResult: ServiceResult<Map<String, String>>?,
        onDone: (() -> Unit)?
    ) {
        if (serverResult != null && serverResult.body != null) {
            val codeOfCountry: String? = serverResult.body?.get("countryCode")
            codeOfCountry?.let {
                // The lookup result may be null. In that case applyCountry changes nothing, so
                // countryCode keeps the raw server value while the phone code and country name
                // stay empty.
                val country = MainApplication.getCommonStorageService()?.findContact(it)
                MainApplication.getMainHandler().post(Runnable {
                    countryCode = it
                    applyCountry(country)
                })
            }
        }
        // This runs on the worker thread and can run before the posted runnable does, so
        // countryCode may still be empty inside onDone.
        onDone?.invoke()
    }


    /**
     * When stored info exists, its iso value replaces the countryCode that was just set from the
     * server response.
     */
    private fun applyCountry(countryInfo: CountryInfo?) {
        countryInfo?.let {
            countryPhoneCode = it.phoneCode.toString()
            countryName = it.title
            countryCode = it.iso
        }
    }

    /**
     * The view is kept across view recreations, while the keypad popup and every click listener
     * are installed again on each call.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = LoginViaNikeNameView(context ?: MainApplication.getContext())
        }
        initLanguage()
        initDeviceInfo()
        // Every view creation starts in sign-in mode, whatever mode the reused view was in before.
        rootView?.isHaveAccount = true
        presenter = KeypadPopup(activity, rootView)
        // Posting waits until the view is attached, so the popup has a window to show against.
        rootView?.post {
            presenter?.showKeypad()
        }
        rootView?.haveAccountButton?.setOnClickListener {
            if (rootView?.isHaveAccount == true) {
                rootView?.isHaveAccount = false
            } else {
                rootView?.isHaveAccount = true
            }
        }

        // The checks run in this order: country code first, then network, then mode, so a missing
        // country always wins over a missing connection.
        rootView?.floatingActionButton?.setOnClickListener {
            if (TextUtils.isEmpty(countryCode)) {
                // With countryCode still empty, this starts a new lookup, so a later press can
                // succeed once the lookup completes.
                initLanguage()
                if (null != activity) {
                    AlertDialogHelper.showZangiMessageDialog(activity, R.string.not_connected_server_error, true)
                }
                return@setOnClickListener
            }
            if (!isNetworkConnected) {
                showAlertMessage(R.string.not_connected)
                return@setOnClickListener
            }
            // With no view, the flag is null and nothing happens.
            rootView?.isHaveAccount?.let {
                if (it) {
                    signInWithNickname()
                } else {
                    registerAccount()
                }
            }
        }

        // Screen changes go through the callback, so nothing happens while it is null.
        rootView?.forgotPassword?.setOnClickListener{
            callback?.showScreen(LoginViaNikeNameActivity.Screen.FORGOT_PASSWORD)
        }

        rootView?.linkItem?.setOnClickListener {
            openExternalUrl("https://messenger.example/terms")

        }
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the keypad popup so it does not outlive the fragment.
        presenter?.dismissKeypad()
    }

    override fun onPause() {
        super.onPause()
        // Returns the button to its resting position and stops height reports while the fragment
        // is paused.
        animateFloatingButton(0)
        presenter?.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        // Focuses the nickname field and reattaches the listener detached in onPause.
        showKeyboardFor(rootView?.nikeNameEditText)
        presenter?.setListener(this)
    }

    /**
     * A positive value lifts the button by the value minus keyboardOffset, and zero or a negative
     * value returns it to rest. Example: with no stored offset, a height of 600 gives a
     * translationY of -600. With an offset of -40, it gives 600 - (-40) = 640, so the translationY
     * is -640.
     */
    private fun animateFloatingButton(animValue: Int) {
        val params = rootView?.floatingActionButton?.layoutParams as? FrameLayout.LayoutParams
        // A negative value is recorded only while the button's bottom margin is at most 16dp.
        if (params?.bottomMargin!! <= dipToPxInt(16) && animValue < 0) {
            keyboardOffset = animValue
        }
        if (animValue > 0) {
            keyboardOffset?.let {
                Math.abs(it)
            }
        }
        if (animValue <= 0) {
            rootView?.floatingActionButton?.animate()
                ?.also {
                    it.translationY(0f)?.duration = 310
                    it.startDelay = 0
                }
                ?.start()
        } else {
            var translation = (animValue - (keyboardOffset ?: 0)).toFloat()
            translation *= -1f
            rootView?.floatingActionButton?.animate()
                ?.also {
                    it.translationY(translation)?.duration = 310
                    it.startDelay = 0
                }
                ?.start()
        }

        rootView?.floatingActionButton?.layoutParams = params
    }

    /**
     * The checks run in this order: inputs, then password strength, then the non-null fields. Any
     * failure shows a dialog and sends nothing.
     */
    private fun signInWithNickname() {
        if (!validateInputs(false)) return
        // validateInputs assigned password on its success path, so it is non-null here.
        if (!isPasswordStrong(password!!)) {
            AlertDialogHelper.showZangiMessageDialog(activity, R.string.short_password, true)
            return
        }
        // Any missing device, language or country field leads to the generic server error dialog
        // below.
        if (!TextUtils.isEmpty(countryCode) && osVersion != null && appVersion != null && clientType != null &&
                deviceUdid != null && nikeName != null && password != null && engineUrl != null && encodedLanguage != null && deviceModel != null
        ) {
            getContactsStore().requestSignInByNicknamePassword(
                nikeName,
                password,
                countryCode,
                deviceUdid,
                deviceModel,
                appVersion,
                osVersion,
                engineUrl,
                encodedLanguage,
                clientType,
                storedToken,
                debugMode,
                object : ResultCallback {

                    // The progress dialog is dismissed first, so it closes on every outcome. A
                    // null result is treated as a connection failure.
                    override fun onResult(result: ServiceResult<*>?): Any? {
                        ProgressDialogUtils.dismissProgressDialog()
                        if (result != null) {
                            if (result.isOk) {
                                // A successful body is expected to be a SignInResponse, and the
                                // cast throws if it is not.
                                val data = result.body as SignInResponse
                                // The returned number is stored both as the username and as the
                                // display name, and the nickname is stored as the email entry.
                                ZangiEngine.getInstance().getConfigService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", data.accessToken)
                                ZangiEngine.getInstance().getConfigService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", data.number)
                                ZangiEngine.getInstance().getConfigService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", data.number)
                                ZangiEngine.getInstance().getConfigService().setString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", nikeName, true)
                                // Only the sign-in path records the restore email from the
                                // response.
                                UserAccount.setRestoreEmail(data.email)
                                // A missing number falls back to an empty string rather than
                                // blocking the screen change.
                                callback?.setUserData(countryCode, countryPhoneCode, countryName, data.number ?: "", nikeName ?: "")
                                callback?.setNikeName(nikeName!!)
                                callback?.setIsCreateAccount(false)
                                // Sign-in marks the flow as not creating an account and moves to
                                // REGISTER_OK.
                                callback?.showScreen(LoginViaNikeNameActivity.Screen.REGISTER_OK)
                            } else {
                                // Any message code other than these three shows no dialog.
                                when (result.message) {
                                    "USER_DOES_NOT_EXIST" -> {
                                        AlertDialogHelper.showZangiMessageDialog(
                                            activity,
                                            R.string.user_username_or_password,
                                            true
                                        )
                                    }
                                    "INVALID_NICKNAME" -> {
                                        AlertDialogHelper.showZangiMessageDialog(
                                            activity,
                                            R.string.invalide_user_name,
                                            true
                                        )
                                    }
                                    "INTERNAL_ERROR" -> {
                                        AlertDialogHelper.showZangiMessageDialog(activity, R.string.internal_error, true)
                                    }
                                }
                            }
                        } else {
                            showAlertMessage(R.string.not_connected_server_error)
                        }
                        return null
                    }

                    // Runs before the request. If the resources are unavailable, for example when
                    // the fragment is detached, the dialog text falls back to an empty string.
                    override fun onPreExecute(): Any? {
                        val msg = try {
                            resources.getString(R.string.progress_text_set_verify)
                        } catch (e: IllegalStateException) {
                            Logger.error("TAG", e?.message)
                            ""
                        } catch (e: Resources.NotFoundException) {
                            Logger.error("TAG", e?.message)
                            ""
                        }
                        // No progress dialog is shown for a missing or finishing activity, but the
                        // request still proceeds.
                        if (activity == null || activity?.isFinishing!!) {
                            return null
                        }
                        ProgressDialogUtils.showProgressDialog(activity, "", msg, true)
                        return null
                    }
                }
            )
        } else {
            if (null != activity) {
                AlertDialogHelper.showZangiMessageDialog(activity, R.string.not_connected_server_error, true)
            }
        }
    }

    /**
     * The checks run in this order: terms checkbox, inputs, strength, then a match between
     * password and confirmation.
     */
    private fun registerAccount() {
        // With no view, the comparison is false, so the checkbox does not block the request.
        if (rootView?.checkBox?.isChecked == false) {
            AlertDialogHelper.showZangiMessageDialog(
                activity,
                R.string.please_agree_to_terms,
                true
            )
            return
        }

        if (!validateInputs(true)) return

        if (!isPasswordStrong(password!!)) {
            AlertDialogHelper.showZangiMessageDialog(activity, R.string.short_password, true)
            return
        }

        // The comparison uses the raw field text, while the stored values are trimmed.
        if (!passwordsMatch()) return


        // Unlike sign-in, this also requires confirmPassword, which validateInputs sets only in
        // register mode.
        if (!TextUtils.isEmpty(countryCode) && osVersion != null && appVersion != null && clientType != null &&
                deviceUdid != null && nikeName != null && password != null &&
                confirmPassword != null && engineUrl != null && encodedLanguage != null && deviceModel != null
        ) {
            getContactsStore().requestCreateNewAccount(
                nikeName,
                password,
                confirmPassword,
                countryCode,
                deviceUdid,
                deviceModel,
                appVersion,
                osVersion,
                engineUrl,
                encodedLanguage,
                clientType,
                storedToken,
                debugMode,
                object : ResultCallback {
                    override fun onResult(result: ServiceResult<*>?): Any? {
                        ProgressDialogUtils.dismissProgressDialog()
                        if (result != null) {
                            if (result.isOk) {
                                val data = result.body as SignInResponse
                                ZangiEngine.getInstance().getConfigService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", data.accessToken)
                                ZangiEngine.getInstance().getConfigService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", data.number)
                                ZangiEngine.getInstance().getConfigService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", data.number)
                                ZangiEngine.getInstance().getConfigService().setString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", nikeName, true)
                                // Unlike sign-in, this asserts nikeName instead of falling back to
                                // an empty string.
                                callback?.setUserData(countryCode, countryPhoneCode, countryName, data.number ?: "", nikeName!!)
                                callback?.setNikeName(nikeName!!)
                                callback?.setIsCreateAccount(true)
                                // Account creation marks the flow as creating an account and
                                // continues to the Email screen instead of REGISTER_OK.
                                callback?.showScreen(LoginViaNikeNameActivity.Screen.Email)
                            } else {
                                when (result.message) {
                                    "PROFILE_UPDATE_ERROR_ELASTIC" -> {
                                        // This code is shown as its raw text instead of a
                                        // localized message.
                                        AlertDialogHelper.showZangiStringDialog(activity, "PROFILE_UPDATE_ERROR_ELASTIC", true)
                                    }
                                    "USER_ALREADY_EXIST" -> {
                                        AlertDialogHelper.showZangiMessageDialog(
                                            activity,
                                            R.string.user_name_already_token_please_choose_another,
                                            true
                                        )
                                    }
                                    "INVALID_NICKNAME", "SHORT_NICKNAME" -> {
                                        AlertDialogHelper.showZangiMessageDialog(
                                            activity,
                                            R.string.invalid_nickname,
                                            true
                                        )
                                    }
                                    "INVALID_PASSWORD" -> {
                                        AlertDialogHelper.showZangiMessageDialog(activity, R.string.invalid_password, true)
                                    }
                                    "SHORT_PASSWORD" -> {
                                        AlertDialogHelper.showZangiMessageDialog(activity, R.string.short_password, true)
                                    }
                                }
                            }
                        } else {
                            showAlertMessage(R.string.not_connected_server_error)
                        }
                        return null
                    }

                    override fun onPreExecute(): Any? {
                        val msg = try {
                            resources.getString(R.string.progress_text_set_verify)
                        } catch (e: IllegalStateException) {
                            Logger.error(LOG_TAG, e?.message)
                            ""
                        } catch (e: Resources.NotFoundException) {
                            Logger.error(LOG_TAG, e?.message)
                            ""
                        }
                        if (activity == null || activity?.isFinishing!!) {
                            return null
                        }
                        ProgressDialogUtils.showProgressDialog(activity, "", msg, true)
                        return null
                    }
                }
            )
        } else {
            if (null != activity) {
                AlertDialogHelper.showZangiMessageDialog(activity, R.string.not_connected_server_error, true)
            }
        }
    }

    override fun onKeypadHeightChanged(height: Int, orientation: Int) {
        // Only the height is used, and the orientation is ignored.
        animateFloatingButton(height)
    }

    /**
     * Returns false after showing the first failing check's dialog. The dialog texts differ by
     * mode, so the same invalid nickname gets a different message in sign-in and register modes.
     */
    private fun validateInputs(isRegister: Boolean): Boolean {
        val trimmedNikeName = rootView?.nikeNameEditText?.text?.toString()?.trim() ?: ""
        // The nickname needs at least 6 characters after trimming, so "abcde" fails and "abcdef"
        // passes.
        if (trimmedNikeName.length > 5) {
            nikeName = rootView?.nikeNameEditText?.text?.toString()?.trim()
        } else {
            if (isRegister) {
                AlertDialogHelper.showZangiMessageDialog(activity, R.string.invalid_nickname, true)
            } else {
                AlertDialogHelper.showZangiMessageDialog(activity, R.string.invalide_user_name, true)
            }
            return false
        }
        // Length is checked on the trimmed text, which is the password stored. nikeName
        // and password are assigned only on this success path, which the later password!! and
        // non-null checks rely on.
        if (!isPasswordLongEnough(rootView?.passwordEditText?.text?.toString()?.trim() ?: "")) {
            AlertDialogHelper.showZangiMessageDialog(activity, R.string.short_password, true)
            return false
        } else {
            password = rootView?.passwordEditText?.text?.toString()?.trim()
        }
        if (isRegister) {
            // An empty confirmation is reported with the mismatch message, not the length message.
            if (TextUtils.isEmpty(rootView?.confirmPasswordEditText?.text?.toString())) {
                AlertDialogHelper.showZangiMessageDialog(activity, R.string.password_dont_match, true)
                return false
            }
            // This length check uses the untrimmed confirmation text.
            if (!isPasswordLongEnough(rootView?.confirmPasswordEditText?.text?.toString() ?: "")) {
                AlertDialogHelper.showZangiMessageDialog(activity, R.string.short_password, true)
                return false
            } else {
                // The confirmation is stored trimmed, like the password.
                confirmPassword = rootView?.confirmPasswordEditText?.text?.toString()?.trim()
            }
        }
        return true
    }

    // Requires at least one lower-case letter, one upper-case letter and one digit
    private fun isPasswordStrong(password: String): Boolean {
        // Example: "Password1" matches, while "password1" fails because it has no upper-case
        // letter, and "Password" fails because it has no digit.
        return password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).+$".toRegex())
    }

    /**
     * Shows or hides the view's error label as a side effect. Example: "Abcdefg1 " and "Abcdefg1"
     * count as different here, even though both are stored trimmed as the same password.
     */
    private fun passwordsMatch(): Boolean {
        val p1 = rootView?.passwordEditText?.text?.toString() ?: ""
        val p2 = rootView?.confirmPasswordEditText?.text?.toString() ?: ""
        return if (p1 == p2) {
            rootView?.errorMessage?.hide()
            true
        } else {
            rootView?.errorMessage?.show()
            false
        }
    }

    private fun isPasswordLongEnough(password: String): Boolean {
        // The length test alone also rejects an empty string, so an empty or 7-character input
        // returns false.
        return !TextUtils.isEmpty(password) && password.length >= MINIMUM_PASSWORD_LENGTH
    }

    /**
     * Runs on each onCreateView and fills the fields that every request requires.
     */
    private fun initDeviceInfo() {
        val preferences = getPreferences()
        deviceUdid = preferences.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        // The identifier is generated once and persisted, so later calls and later launches reuse
        // the same value.
        if (deviceUdid == null) {
            deviceUdid = UUID.randomUUID().toString()
            preferences.setString("PHONE_UDID.com.beint.zangi.core.c.b", deviceUdid, true)
        }
        try {
            debugMode = AppConstants.isTestingMode
            val buildManufacturer = Build.MANUFACTURER
            val buildDevice = Build.DEVICE
            deviceModel = "$buildManufacturer $buildDevice"
            osVersion = Build.VERSION.RELEASE
            appVersion = "2.3.6"
            // The URL is looked up by the endpoint's ordinal.
            engineUrl = ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal)
            clientType = "2"
            DeviceManager.getModelSDKString()
            storedToken = ZangiEngine.getInstance().getConfigService().getString(PrefKeys.TOKEN_KEY, "")
            // If the charset is unsupported, the catch leaves encodedLanguage null, which blocks
            // both requests through their non-null checks.
            encodedLanguage = URLEncoder.encode(currentLanguage, "UTF-8")
            // This may run before setCallback, and the country fields may still be empty, because
            // the lookup is asynchronous.
            callback?.setUserData(countryCode, countryPhoneCode, countryName, "", "")
        } catch (e: UnsupportedEncodingException) {
            Logger.error("TAG", e.toString())
        }
    }

    /**
     * The helper is created lazily and reloaded with the current language on each call. A country
     * lookup starts only while countryCode is empty.
     */
    private fun initLanguage() {
        if (languageHelper == null) {
            languageHelper = DeviceInfo()
        }
        val lang = currentLanguage
        languageHelper?.load(lang)
        if (countryCode.isEmpty()) {
            fetchCountryCode()
        }
    }

    /**
     * The new-task flag lets the viewer open outside this activity's task. A missing activity does
     * nothing, and a launch failure is logged instead of thrown.
     */
    private fun openExternalUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            activity?.startActivity(intent)
        } catch (e: Exception) {
            Logger.infoWithThrowable("BaseScreen.TAG", e.message, e)
        }
    }
}
