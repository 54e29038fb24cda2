/*
 * Shows a screen where the user enters a new password twice, checks it, and sends it with device
 * and country data through the contacts store's forgot-password update request. onCreateView reads
 * nikeName and token from navigator, fills the device fields in initDeviceInfo, and starts a
 * background location lookup whose country data is applied on the main handler. submitNewPassword
 * checks connectivity and those fields before sending. On success the returned credentials go to
 * the configuration service and navigator shows REGISTER_OK. While the fragment is resumed,
 * KeypadPopup reports keyboard height and moveFabForKeyboard shifts the floating button above the
 * keyboard.
 */
package com.zalrebex.zangi.screens.register

import android.content.res.Resources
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
import com.zalrebex.zangi.core.calc.country.CountryInfo
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.keypad.KeypadHeightListener
import com.zalrebex.zangi.keypad.KeypadPopup
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

class EnterNewPasswordFragment : BaseZangiFragment(), KeypadHeightListener {
    /**
     * Assigned only in onCreateView; onResume, onPause and moveFabForKeyboard read it, so they
     * rely on the view having been created.
     */
    private lateinit var rootView: EnterNewPasswordNikeNameView
    private var navigator: RegistrationFlowCallbacks? = null
    private var keyboardWatcher: KeypadPopup? = null
    private var urlEncodedLanguage: String? = null
    private var deviceType: String? = null
    private var storedValue: String? = null
    /**
     * countryId, countryTitle and countryIso start empty. An empty countryIso starts the location
     * lookup, and it stops submission while an activity is attached.
     */
    private var countryId: String = ""
    private var countryTitle: String = ""
    private var countryIso: String = ""
    private var languageHelper: DeviceInfo? = null
    private var deviceModel: String? = null
    private var engineVersionUrl: String? = null

    private var token: String? = null
    private var nikeName: String? = null
    private var osVersion: String? = null
    private var appVersion: String? = null

    private var cache: HashMap<String, String>? = null
    private var deviceUdid: String? = null
    /**
     * Negative keyboard translation recorded by moveFabForKeyboard; null is treated as 0 wherever
     * it is used.
     */
    private var keyboardOffset: Int? = null

    companion object {
        /**
         * Returns the constant from the private extension property on Companion.
         */
        fun getTag(): String = TAG
        private val Companion.TAG: String
            get() {
                return "EnterNewPasswordNikeNameFragment"
            }
    }

    private fun initDeviceInfo() {
        // Reads the persisted device id and generates a random UUID only when none is stored, so
        // later requests send the same id.
        deviceUdid = BaseZangiFragment.getPreferences().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (deviceUdid == null) {
            deviceUdid = UUID.randomUUID().toString()
            BaseZangiFragment.getPreferences().setString("PHONE_UDID.com.beint.zangi.core.c.b", deviceUdid, true)
        }

        try {
            // Manufacturer and device joined by one space.
            deviceModel = Build.MANUFACTURER + " " + Build.DEVICE
            osVersion = Build.VERSION.RELEASE
            appVersion = "2.3.6"
            engineVersionUrl = ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal)
            deviceType = "2"
            DeviceManager.getModelSDKString()
            storedValue = ZangiEngine.getInstance().getConfigurationService().getString(PrefKeys.STORED_VALUE, "")
            // If encoding throws, urlEncodedLanguage stays null and the navigator update below is
            // skipped; submitNewPassword then stops when an activity is attached.
            urlEncodedLanguage = URLEncoder.encode(currentLanguage, "UTF-8")
            navigator?.let {
                // regionCode!! throws when the navigator has no region code. On a first creation
                // countryId and countryTitle are still empty here, because setupLanguage runs
                // afterwards.
                it.setUserData(it.regionCode!!, countryId, countryTitle, "", "")
            }
        } catch (e: UnsupportedEncodingException) {
            Logger.error("TAG", e.toString())
        }
    }

    private fun setupLanguage() {
        // Created once, then reloaded with currentLanguage on every call.
        if (languageHelper == null) languageHelper = DeviceInfo()
        languageHelper!!.load(currentLanguage)
        // Only looks up the country when no ISO code is known yet.
        if (countryIso.isEmpty()) {
            fetchCountryInBackground()
        }
    }

    private fun fetchCountryInBackground(callback: (() -> Unit)? = null) {
        // The location request runs on a plain worker thread so the main thread is not blocked.
        Thread(Runnable {
            val resultModel = HttpServiceImpl.getInstance().getLocation(false)
            onCountryFetched(resultModel, callback)
        }).start()
    }

    private fun onCountryFetched(resultModel: ServiceResult<Map<String, String>>?, callback: (() -> Unit)?) {
        // A null result, a null body or a missing "countryCode" key leaves every field unchanged,
        // but the callback is still invoked.
        val isoCode = resultModel?.body?.get("countryCode")
        if (isoCode != null) {
            // Set on the worker thread right away; onCountryInfoLoaded may later overwrite it with
            // the stored country's iso.
            countryIso = isoCode
            val country = MainApplication.getCommonStorageService()?.findContact(isoCode)
            // The id and title from the stored country are applied on the main thread.
            MainApplication.getMainHandler().post {
                onCountryInfoLoaded(country)
            }
        }
        callback?.invoke()
    }

    private fun onCountryInfoLoaded(country: CountryInfo?) {
        // A null country keeps the earlier values, including the ISO code that came from the
        // server.
        if (country != null) {
            countryId = country.id.toString()
            countryTitle = country.title
            countryIso = country.iso
        }
    }

    private fun hasLettersAndDigits(password: String): Boolean {
        val pattern: Pattern
        val matcher: Matcher
        // Needs at least one lowercase letter, one uppercase letter and one digit. For example,
        // "abc123" fails because it has no uppercase letter, and "Abc123" matches.
        val PASSWORD_PATTERN = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).+$"
        pattern = Pattern.compile(PASSWORD_PATTERN)
        matcher = pattern.matcher(password)
        return matcher.matches()
    }

    private fun isSameString(oldPass: String, newPass: String): Boolean {
        return oldPass == newPass
    }

    private fun hasMinimumLength(password: String): Boolean {
        if (TextUtils.isEmpty(password)) return false
        // Example: "Ab1" is too short, while "Abc123" (length 6) passes.
        return password.length >= 6
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Falls back to the application context when the fragment is not attached.
        var context = context
        if (null == context) {
            context = MainApplication.getContext()
        }

        rootView = EnterNewPasswordNikeNameView(context!!)
        keyboardWatcher = KeypadPopup(activity, rootView)
        // Posted so that the keypad is shown after the view has been attached.
        rootView.post {
            keyboardWatcher?.showKeypad()
        }
        // Empty when navigator or its nikeName is null; token may stay null.
        nikeName = navigator?.nikeName ?: ""
        token = navigator?.token
        initDeviceInfo()
        setupLanguage()

        // Checks run in this order: empty new password, empty confirmation, then length and
        // pattern on the new password only, then equality. Example: "Abc123" with "Abc124" reaches
        // password_dont_match.
        rootView.floatingActionButton?.setOnClickListener {
            val password = rootView.newPass?.text?.toString()
            val confirmPassword = rootView.confirmPass?.text?.toString()

            when {
                // TextUtils.isEmpty also returns true for null, so a missing field takes this
                // branch.
                TextUtils.isEmpty(password) == true -> {
                    AlertDialogHelper.showMessageOkDialog(activity, R.string.app_name, "Please enter your new Password address", true)
                }
                TextUtils.isEmpty(confirmPassword) == true -> {
                    AlertDialogHelper.showMessageOkDialog(activity, R.string.app_name, "Please enter your confirmPassword", true)

                }
                else -> when {
                    // password cannot be null here, because the empty check above catches null.
                    hasMinimumLength(password!!) && hasLettersAndDigits(password) -> {
                        when {
                            isSameString(password, confirmPassword!!) -> {
                                submitNewPassword(password, confirmPassword)
                            }
                            else -> {
                                AlertDialogHelper.showOkDialog(activity, R.string.app_name, R.string.password_dont_match, true)
                            }
                        }
                    }
                    else -> {
                        AlertDialogHelper.showOkDialog(activity, R.string.app_name, R.string.invalid_password, true)
                    }
                }
            }


        }
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the keypad popup when the fragment is destroyed.
        keyboardWatcher?.dismissKeypad()
    }

    override fun onPause() {
        super.onPause()
        // Resets the button and stops height callbacks while paused; onResume reattaches the
        // listener.
        moveFabForKeyboard(0)
        keyboardWatcher?.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        // Puts focus and the keyboard on the new-password field each time the fragment resumes.
        showKeyboardFor(rootView.newPass)
        keyboardWatcher?.setListener(this)
    }

    override fun onKeypadHeightChanged(newHeight: Int, orientation: Int) {
        moveFabForKeyboard(newHeight)
    }

    fun getNavigator(): RegistrationFlowCallbacks? {
        return navigator
    }

    fun setNavigator(navigator: RegistrationFlowCallbacks?) {
        this.navigator = navigator
    }

    fun clearRegistrationState() {
        // Both entries are overwritten with null.
        ZangiEngine.getInstance().getConfigurationService().setString("REGISTRATION_OBJACT", null, true)
        ZangiEngine.getInstance().getConfigurationService().setString("KILL_TIMER_TIME", null, true)
    }

    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    fun submitNewPassword(newPass: String, confirmPass: String) {
        // When offline, no request is made and no progress dialog is shown.
        if (!isNetworkConnected()) {
            showAlertMessage(R.string.not_connected)
            return
        }

        // Without an attached activity the request is sent even if some device data is missing
        if (TextUtils.isEmpty(countryIso) || osVersion == null || appVersion == null || deviceType == null || deviceUdid == null || engineVersionUrl == null || urlEncodedLanguage == null || deviceModel == null) {
            // countryIso can still be empty here if the background lookup has not finished or
            // returned no code.
            if (activity != null) {
                AlertDialogHelper.showZangiMessageDialog(activity, R.string.not_connected_server_error, true)
                return
            }
        }
        // storedValue may be the empty default read in initDeviceInfo.
        BaseZangiFragment.getContactsStore().requestForgotPasswordUpdatePassword(token,
                nikeName,
                newPass,
                confirmPass,
                countryIso,
                deviceUdid,
                deviceModel,
                osVersion,
                appVersion,
                engineVersionUrl,
                urlEncodedLanguage,
                deviceType,
                storedValue,
                object : ResultCallback {

                    override fun onResult(result: ServiceResult<*>?): Any? {
                        // Dismisses the progress dialog from onPreExecute first, so it closes on
                        // every outcome.
                        ProgressDialogUtils.dismissProgressDialog()
                        if (result == null) {
                            showAlertMessage(R.string.not_connected_server_error)
                            return null
                        }

                        // The access token is saved under the password identity key and the number
                        // under both the username and display-name keys.
                        if (result.isOk) {
                            hideKeyboardFor(rootView.newPass)
                            clearRegistrationState()
                            val signInResponse = result.body as SignInResponse

                            ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signInResponse.accessToken)
                            ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", signInResponse.number)
                            ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", signInResponse.number)

                            // An absent number is passed as an empty string.
                            navigator?.setUserData(countryIso, countryId, countryTitle, signInResponse.number ?: "", "")
                            ZangiEngine.getInstance().getConfigurationService().setString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", nikeName, true)
                            // nikeName was set to a non-null value in onCreateView, so the !!
                            // holds.
                            navigator?.nikeName = nikeName!!
                            navigator?.email = nikeName!!
                            UserAccount.setRestoreEmail(signInResponse.email)
                            navigator?.showScreen(LoginViaNikeNameActivity.Screen.REGISTER_OK)

                        } else {
                            // An unknown code, or a null message, shows no dialog.
                            val errorMessageId = result.getMessage()
                            if (errorMessageId != null) {
                                when (errorMessageId) {
                                    "INVALID_TOKEN" -> showAlertMessage(R.string.not_connected_server_error)
                                    "INTERNAL_ERROR" -> AlertDialogHelper.showZangiMessageDialog(activity, R.string.internal_error, true)
                                    "CUSTOMER_DOES_NOT_EXIST" -> showAlertMessage(R.string.not_connected_server_error)
                                    "USER_DOES_NOT_EXIST" -> AlertDialogHelper.showZangiMessageDialog(activity, R.string.user_does_not_exist, true)
                                    "INVALID_PASSWORD" -> AlertDialogHelper.showZangiMessageDialog(activity, R.string.invalid_password, true)
                                }
                            }
                        }
                        return null
                    }

                    override fun onPreExecute(): Any? {
                        // If resources are unavailable, text stays empty and the dialog still
                        // shows.
                        var text = ""
                        try {
                            text = resources.getString(R.string.progress_text_set_verify)
                        } catch (e: IllegalStateException) {
                            Logger.error("TAG", e.message)
                        } catch (e: Resources.NotFoundException) {
                            Logger.error("TAG", e.message)
                        }

                        // The dialog is shown only when an activity exists and is not finishing.
                        if (activity != null && !activity!!.isFinishing) {
                            ProgressDialogUtils.showProgressDialog(activity, "", text, true)
                        }
                        return null
                    }

                })
    }

    private fun moveFabForKeyboard(yTranslation: Int) {
        // as? gives null for any other params type, and the !! below then throws.
        val params = rootView.floatingActionButton?.layoutParams as? FrameLayout.LayoutParams
        // A negative translation is recorded as the offset only while the bottom margin is at most
        // 16dp.
        if (params!!.bottomMargin <= 16.dipToPxInt() && yTranslation < 0) {
            keyboardOffset = yTranslation
        }

        val delta = if (yTranslation > 0) Math.abs(keyboardOffset ?: 0) else 0
        // Zero or negative heights (onPause passes 0) animate the button back to its resting place
        // over 310 ms.
        if (yTranslation <= 0) {
            rootView.floatingActionButton?.animate()?.translationY(0F)?.apply {
                duration = 310
                startDelay = 0
                start()
            }
        } else {
            // Example: with keyboardOffset -50 and height 600, translationY = -(600 - (-50)) =
            // -650; with no offset it is -600.
            rootView.floatingActionButton?.animate()?.translationY((-(yTranslation - (keyboardOffset ?: 0))).toFloat())?.apply {
                duration = 310
                startDelay = 0
                start()
            }
        }
        // Reassigns the same params object read at the top.
        rootView.floatingActionButton?.layoutParams = params
    }
}
