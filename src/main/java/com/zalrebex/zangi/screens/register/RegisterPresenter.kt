/*
 * Resolves the user's country and dialing code, checks a typed phone number or email with the
 * server, and then either hands a RegistrationObject to the view or sends an email validation
 * request. attachView stores a weak context and the view and builds a TextWatcher. If no country
 * is known yet, it loads device data and fetches the location on a plain thread;
 * handleCountryCodes then posts applyCountry to the main handler. A register click goes to
 * registerWithStoredData, then NumberCheckRunnable on a worker thread, then CheckResultRunnable on
 * the main handler, and may end in RegisterTask. The country fields are shared by all of these
 * steps, and handleCountryCodes writes countryCode from the worker thread.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import androidx.lifecycle.ViewModel
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.calc.country.CountryInfo
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.UserRegistrationStatus
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.zalrebex.zangi.utils.UiHelper
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Arrays
import java.util.Locale
import java.util.UUID

class RegisterPresenter : ViewModel(), SignUpCallbacks {
    /**
     * Held weakly so the presenter does not keep the context alive; getDefaultLanguage and the
     * RegisterTask error dialog read it, and either gets nothing once the context is collected.
     */
    private var contextRef: WeakReference<Context>? = null
    private var view: RegistrationView? = null
    private var textWatcher: TextWatcher? = null
    private var udid: String? = null
    /**
     * Set to true only when applyCountry receives a non-null country, and cleared on every edit;
     * while it is false, attaching or starting the view fetches the country again.
     */
    private var countryFound = false

    private var countryCode = ""
    private var phoneCode = ""
    private var countryName = ""
    private var lastUserId = ""

    /**
     * The watcher exists only after attachView has run createTextWatcher; before that, the let
     * block skips re-attaching it.
     */
    fun onViewStarted() {
        textWatcher?.let { view?.attachTextWatcher(it) }
        if (!countryFound) {
            loadDeviceInfo()
            loadCountryCodes()
        } else {
            view?.showUserInfo(countryName, phoneCode)
        }
    }

    fun attachView(context: Context, view: RegistrationView?) {
        contextRef = WeakReference(context)
        this.view = view
        // Each call replaces the watcher, so the view should already have dropped the old one
        // through removeTextWatcher.
        createTextWatcher()
        if (!countryFound) {
            loadDeviceInfo()
            loadCountryCodes()
        } else {
            view?.showUserInfo(countryName, phoneCode)
        }
    }

    private fun createTextWatcher() {
        textWatcher = object : TextWatcher {
            // Belongs to this watcher instance, so each recreated watcher starts with no pending
            // lookup.
            private var currentTask: AsyncTask<*, *, *>? = null
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Editing the code invalidates the previously resolved country
                countryFound = false
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // cancel(false) does not interrupt doInBackground, but AsyncTask skips
                // onPostExecute for a cancelled task, so only the newest lookup can call
                // applyCountry.
                if (currentTask != null && !currentTask!!.isCancelled) {
                    currentTask!!.cancel(false)
                }
                currentTask = EmailLookupTask(this@RegisterPresenter).executeOnExecutor(
                    MainApplication.getMainExecutor(),
                    s
                )
            }
        }
    }

    /**
     * Treats the typed text as a dialing code and looks up the first matching stored country;
     * applyCountry receives the result together with the found flag.
     */
    class EmailLookupTask() : AsyncTask<Editable, Void, CountryInfo?>() {
        /**
         * Becomes true whenever the text parses to a number, even if no country matches, so
         * applyCountry treats an unknown numeric code as typed by the user.
         */
        private var found = false
        private var parentRef: WeakReference<RegisterPresenter>? = null

        constructor(parent: RegisterPresenter) : this() {
            parentRef = WeakReference(parent)
        }

        override fun doInBackground(vararg params: Editable): CountryInfo? {
            var country: CountryInfo? = null
            if (params.size > 0) {
                val text = params[0].toString()
                val code = StringUtils.parseIntOrDefault(text, -1)
                // For example, "374" gives code 374 and the first entry of getContactsByType(374);
                // an empty string or any text for which parseIntOrDefault returns -1 gives found =
                // false and a null country.
                if (text.length > 0 && code != -1) {
                    val list =
                        MainApplication.getCommonStorageService()?.getContactsByType(Integer.valueOf(text))
                    if (list != null && !list.isEmpty()) {
                        country = list[0]
                    }
                    found = true
                } else {
                    found = false
                }
            } else {
                found = false
            }
            return country
        }

        override fun onPostExecute(country: CountryInfo?) {
            super.onPostExecute(country)
            // If the presenter has already been collected, the lookup result is dropped.
            val presenter = parentRef?.get()
            presenter?.applyCountry(country, found)
        }
    }

    /**
     * isUser is true when the code came from the user's typing, and false when it came from the
     * location lookup.
     */
    fun applyCountry(country: CountryInfo?, isUser: Boolean) {
        // The watcher is detached while the view is updated, so text the view writes here does not
        // reset countryFound or start another lookup.
        textWatcher?.let { view?.removeTextWatcher(it) }
        if (country != null) {
            countryFound = true
            phoneCode = country.code.toString()
            countryName = country.title
            countryCode = country.iso
            // Only a code from the location lookup is passed through normalizePhoneNumber; a typed
            // code is kept as entered.
            if (!isUser) {
                phoneCode = UiHelper.normalizePhoneNumber(country.code.toString())
            }
            view?.showUserInfo(countryName, phoneCode)
        } else if (isUser) {
            view?.setCountryName(MainApplication.getMainContext().getString(R.string.choose_country))
        } else {
            view?.showUserInfo(MainApplication.getMainContext().getString(R.string.choose_country), "")
        }
        textWatcher?.let { view?.attachTextWatcher(it) }
    }

    /**
     * A non-null loginType means a register click is waiting, and registration resumes after the
     * location arrives.
     */
    private fun loadCountryCodes(loginType: LoginActivity.ScreenEnum? = null) {
        Thread {
            // A blocking network call, kept off the main thread.
            val result = HttpServiceImpl.getInstance().getLocation(false)
            handleCountryCodes(result, loginType)
        }.start()
    }

    private fun handleCountryCodes(result: ServiceResult<Map<String, String>>?, loginType: LoginActivity.ScreenEnum?) {
        var country: CountryInfo? = null
        // Needs a body holding the "countryCode" key; otherwise nothing is posted to applyCountry,
        // and registerWithStoredData later returns at its guard.
        if (result?.body != null) {
            val countryCode1 = result.body!!["countryCode"]
            if (countryCode1 != null) {
                countryCode = countryCode1
                val commonStorageService = MainApplication.getCommonStorageService()
                country = commonStorageService?.findContact(countryCode1)

                // Copied into a val so the posted lambda captures a fixed value.
                val ci = country
                MainApplication.getMainHandler().post { applyCountry(ci, false) }
            }
        }
        // Posted after applyCountry on the same handler, so the country fields are filled before
        // registration reads them.
        if (loginType != null) {
            MainApplication.getMainHandler().post { registerWithStoredData(loginType) }
        }
    }

    private fun loadDeviceInfo() {
        // The device id is read from preferences and created once as a random UUID, which is saved
        // and reused on later calls.
        udid = BaseZangiFragment.getPreferences().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            BaseZangiFragment.getPreferences().putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }
        val deviceKey: String = Build.MANUFACTURER + " " + Build.DEVICE
        val version: String? = Build.VERSION.RELEASE
        val product: String = ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal)
        val sdkString: String = DeviceManager.getModelSDKString()
        val engine = ZangiEngine.getInstance()
        val deviceKeyText = engine.getSettings().getString(PrefKeys.deviceKey, "")
        // getDefaultLanguage needs contextRef, which attachView sets before it calls this method.
        val defaultLang = URLEncoder.encode(getDefaultLanguage(), "UTF-8")
        // Pushes the currently held country fields and lastUserId back into the view, for example
        // after recreation.
        view?.setUserData(countryCode, phoneCode, countryName, "", lastUserId)
    }

    fun onRegisterClick(loginType: LoginActivity.ScreenEnum) {
        view?.showPhoneError()
        // Both fields must be set; if either is empty, the country is fetched first and
        // registration continues from handleCountryCodes.
        if (!TextUtils.isEmpty(countryCode) &&
            !TextUtils.isEmpty(phoneCode)
        ) {
            registerWithStoredData(loginType)
        } else {
            loadCountryCodes(loginType)
        }
    }

    override fun onContinue() {
        view?.showScreen(LoginActivity.ScreenEnum.Email)
    }

    override fun onCancel() {
        view?.hideProgress()
    }

    private fun registerWithStoredData(loginType: LoginActivity.ScreenEnum) {
        // Repeated because this is also reached from the handler post in handleCountryCodes, where
        // the location may not have produced a code.
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneCode)) {
            return
        }
        var phoneStr: String? = null
        var phoneCodeStr: String? = null
        try {
            phoneCodeStr = phoneCode.toLong().toString()
            phoneStr = view?.getUserId()?.toLong()?.toString()
        } catch (ignore: NumberFormatException) {
            phoneCodeStr = null
        }

        if (loginType == LoginActivity.ScreenEnum.Email) {
            if (isValidEmail(view?.getUserId())) {
                view?.showProgressMessage(R.string.progress_text_check_number)
                // Kept so that loadDeviceInfo can restore the entered email into the view.
                lastUserId = view?.getUserId() ?: ""
                view?.setUserData(countryCode, phoneCode, countryName, "", lastUserId)
                // The email path uses the phoneCode field as it is, not the parsed phoneCodeStr.
                checkNumberOnServer(loginType, null, lastUserId, phoneCode)
            } else {
                view?.showEmailError()
            }
        } else if (loginType == LoginActivity.ScreenEnum.Phone) {
            // Gets the parsed strings, so a non-numeric entry arrives here as null and fails.
            val valid = validateNumber(phoneStr, phoneCodeStr)
            if (valid) {
                view?.showProgressMessage(R.string.progress_text_check_number)
                checkNumberOnServer(loginType, phoneStr, null, phoneCodeStr ?: "")
            } else {
                view?.showErrorResource(R.string.invalid_number_new)
            }
        }
    }

    /**
     * The checks run in order: empty number, number format, missing code, then
     * AppUtils.formatNumber, where an empty result means the pair is rejected; the first failure
     * shows its message.
     */
    private fun validateNumber(phone: String?, phoneCode: String?): Boolean {
        if (TextUtils.isEmpty(phone)) {
            return false
        }
        if (!UiHelper.isValidNumber(phone)) {
            view?.showErrorResource(R.string.invalid_number_new)
            return false
        }
        if (TextUtils.isEmpty(phoneCode)) {
            view?.showErrorResource(R.string.choose_country_to_join)
            return false
        }
        if (TextUtils.isEmpty(AppUtils.formatNumber(phone, phoneCode, false))) {
            view?.showErrorResource(R.string.invalid_number_new)
            return false
        }
        return true
    }

    private fun isValidEmail(target: String?): Boolean {
        // matches() requires the whole string to match the pattern.
        return AppConstants.emailPattern.matcher(target).matches()
    }

    /*region check number    */
    private fun checkNumberOnServer(
        loginType: LoginActivity.ScreenEnum,
        phone: String?,
        emailOrId: String?,
        phoneCode: String?
    ) {
        view?.showProgressMessage(R.string.progress_text_check_number)
        // The runnable keeps a strong reference to the presenter until the server reply has been
        // handled.
        val checkRunnable = NumberCheckRunnable(this, loginType, phone, phoneCode, emailOrId)

        Thread(checkRunnable).start()
    }

    /*endregion check number*/
    private fun sendRegistration(
        emailOrId: String?,
        countryCode: String?,
        phoneCode: String?,
        isUser: Boolean,
        emailNotExist: Boolean
    ) {
        // Does nothing for a null or empty emailOrId. CheckResultRunnable passes the passwordExist
        // result as isUser and the userExist result as emailNotExist.
        if (emailOrId != null && emailOrId.isNotEmpty()) {
            if (!isUser) {
                // In this call flagE is always false, because this branch runs only when isUser is
                // false, so a successful result ends in clearErrors.
                RegisterTask(emailOrId, "", emailNotExist, isUser, this)
                    .executeOnExecutor(MainApplication.getMainExecutor())
            } else {
                view?.showLoading()
                view?.showNetworkError()
            }
        }
    }

    /**
     * Sends the email and the presenter's current countryCode to validateByEmail, then reports the
     * result to the presenter's view.
     */
    class RegisterTask() : AsyncTask<Void, Void, ServiceResult<String>>() {
        private var value: String? = null
        private var extra: String? = null
        private var flagD = false
        private var flagE = false
        private var parentRef: WeakReference<RegisterPresenter>? = null

        constructor(
            value: String?, extra: String?, flagD: Boolean,
            flagE: Boolean, parent: RegisterPresenter
        ) : this() {
            this.value = value
            this.extra = extra
            this.flagD = flagD
            this.flagE = flagE
            parentRef = WeakReference(parent)
        }

        /**
         * Runs on the executor and reads countryCode at that moment; if the presenter is gone, a
         * null code is sent.
         */
        override fun doInBackground(vararg params: Void): ServiceResult<String> {
            return HttpServiceImpl.getInstance()
                .validateByEmail(value, parentRef?.get()?.countryCode, false)
        }

        override fun onPostExecute(result: ServiceResult<String>?) {
            super.onPostExecute(result)
            ProgressDialogUtils.dismissProgressDialog()

            // There are three outcomes: success stores a RegistrationObject in the view, a server
            // refusal shows its message in a dialog, and a null result shows the not-connected
            // error.
            if (result != null && result.isOk) {
                val o = RegistrationObject(
                    extra,
                    value,
                    parentRef?.get()?.let { it.view }?.getUserId(),
                    parentRef?.get()?.phoneCode,
                    parentRef?.get()?.countryCode,
                    flagD,
                    parentRef?.get()?.countryName
                )
                parentRef?.get()?.view?.setRegistrationObject(o)
                if (flagE) {
                    parentRef?.get()?.view?.showLoading()
                } else {
                    parentRef?.get()?.view?.clearErrors()
                }
            } else if (result != null && !result.isOk) {
                val context = parentRef?.get()?.contextRef?.get()
                // The dialog is shown only while the weakly held context is still alive.
                if (context != null) {
                    AlertDialogHelper.showZangiStringDialog(parentRef?.get()?.contextRef?.get(), result.message, false)
                }
            } else {
                parentRef?.get()?.view?.showErrorResource(R.string.not_connected_server_error)
            }
        }
    }

    private fun getDefaultLanguage(): String {
        var result: String
        val settings = ZangiEngine.getInstance().settings
        // A stored language code is returned as it is; only the "default" marker falls back to the
        // device locale.
        result = settings.getString(AppConstants.languageCodeKey, "default")

        val list = ArrayList(
            Arrays.asList<String>(
                *contextRef?.get()?.resources?.getStringArray(
                    R.array.language_cod
                )!!
            )
        )

        // For example, a device language "fr" is kept if R.array.language_cod lists it, and
        // otherwise becomes "en".
        if (result == "default") {
            result = Locale.getDefault().language
            if (!list.contains(result)) {
                result = "en"
            }
        }

        return result
    }

    private class NumberCheckRunnable internal constructor(
        val presenter: RegisterPresenter,
        val loginType: LoginActivity.ScreenEnum?,
        val phone: String?, val phoneCode: String?, val emailOrId: String?
    ) : Runnable {
        override fun run() {
                val params = HashMap<String, String>()

                // For Phone, the code and number are joined as they are: "374" and "91234567" give
                // "37491234567". Any other type sends "email", and a null value leaves the map
                // empty.
                if (loginType == LoginActivity.ScreenEnum.Phone) {
                    if (phone != null) {
                        params["number"] = phoneCode + phone
                    }
                } else {
                    if (emailOrId != null) params["email"] = emailOrId
                }
                // A blocking call on the worker thread; the reply is handed to the main handler
                // below.
                val result = HttpServiceImpl.getInstance().getUserRegistrationStatus(params,false)
                MainApplication.getMainHandler().post(CheckResultRunnable(this, result))
        }
    }

    /**
     * Runs on the main handler and decides the next step from the two flags in the server reply.
     */
    private class CheckResultRunnable(
        var parent: NumberCheckRunnable,
        private val result: ServiceResult<UserRegistrationStatus>?
    ) : Runnable {
        override fun run() {
            val presenter = parent.presenter
            val view = presenter.view
            if (result != null) {
                if (result.isOk && result.body != null) {
                    // nmbAvaliable is taken from userExist and userExist from passwordExist, and
                    // the branches below use these local names.
                    val nmbAvaliable = result.body?.userExist ?: false
                    val userExist = result.body?.passwordExist ?: false

                    // For Phone, a number the server does not know ends the flow here, before
                    // setUserData.
                    if (!nmbAvaliable) {
                        if (parent.loginType == LoginActivity.ScreenEnum.Phone) {
                            view?.showNetworkError()
                            view?.hideKeyboard()
                            return
                        }
                    }

                    view?.setUserData(presenter.countryCode, parent.phoneCode ?: "", presenter.countryName,
                        parent.phone ?: "", parent.emailOrId ?: "")

                    // When a password exists, Phone shows loading and email goes to
                    // sendRegistration, which then shows loading and a network error. Without a
                    // password, Phone hands a RegistrationObject to the view and email starts
                    // RegisterTask.
                    if (userExist) {
                        if (parent.loginType == LoginActivity.ScreenEnum.Phone) {
                            view?.showLoading()
                        } else {
                            presenter.sendRegistration(parent.emailOrId, presenter.countryCode, parent.phoneCode, userExist, nmbAvaliable)
                        }
                    } else {
                        if (parent.loginType == LoginActivity.ScreenEnum.Phone) {
                            val registrationObject = RegistrationObject(
                                parent.phone, parent.emailOrId,
                                view?.getUserId(), parent.phoneCode, presenter.countryCode, false, presenter.countryName
                            )
                            view?.onRegistrationLoaded(registrationObject)
                        } else {
                            presenter.sendRegistration(parent.emailOrId, presenter.countryCode, parent.phoneCode, userExist, nmbAvaliable)
                        }
                    }
                    // Reached on every successful reply except the Phone early return above.
                    view?.showNetworkError()
                } else {
                    view?.showNetworkError()
                    view?.showErrorResource(R.string.not_connected_server_error)
                }
            } else {
                view?.showNetworkError()
                return
            }
        }
    }
}
