/*
 * Runs the PIN entry step for email registration, for the forgot-password flow and for changing
 * the email from settings. Fragment arguments and the host activity's extras set up the screen. A
 * countdown shows how long the sent code stays pending. Once four characters are typed, they go to
 * either the email-verify request or the forgot-password request, and the replies move the flow on
 * through screenListener or by opening the settings email page. onStop saves a RegistrationObject
 * and the remaining countdown text to the main preferences, and onCreateView reads them back.
 * clearSavedRegistration wipes both and sets registrationCleared, so that onStop does not write
 * them again.
 */
package com.zalrebex.zangi.screens.register

import android.content.DialogInterface
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.VerifyPageCountDownTimer
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.register.LoginViaNikeNameActivity.Screen
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

class EnterPinFragment2 : BaseZangiFragment() {

    companion object {
        val logTag = "EnterPinFragmentViaNikeName"
    }

    private lateinit var rootView: EnterPinScreenView

    /**
     * Host callbacks that drive navigation and receive user data; every call goes through ?., so
     * with no listener those steps are skipped.
     */
    var screenListener: RegistrationFlowCallbacks? = null

    /**
     * At most one countdown is kept here; startPinCountdown and onDestroyView cancel it before it
     * is replaced or the view goes away.
     */
    private var verifyTimer: CountDownTimer? = null
    /**
     * Milliseconds restored from the saved countdown text; when set, it replaces the 90-second
     * default of a PIN_SMS countdown.
     */
    private var killTimerTime: Long? = null
    /**
     * Public so CheckEmailTask and the host can set it; onStop serializes it to the main
     * preferences.
     */
    var registrationObject: RegistrationObject? = null
    private var registrationObjectJson: String? = null

    /**
     * True when this screen edits the email from settings; it then skips action bar setup and
     * leaves through openSettingsPage instead of screenListener.
     */
    private var isSettingsPage: Boolean = false
    /**
     * Device details filled by initDeviceInfo in onCreate; the verify methods copy them to locals
     * and stop if any is null.
     */
    private var udid: String? = null
    private var deviceModel: String? = null
    private var osVersion: String? = null
    private var appVersion: String? = null
    private var engineVersion: String? = null
    private var encodedUserAgent: String? = null
    private var platform: String? = null
    /**
     * Always assigned in onCreate, so it is set before onCreateView reads it.
     */
    private lateinit var screenEnum: Screen
    private var isForgotPassword: Boolean = false
    private var regionCode = ""
    private var countryCode = ""
    private var countryName = ""
    private var userNumber = ""
    private var userEmail = ""
    private var userNikeName = ""
    private var infoMessage = ""
    private var emailEnabled = true
    /**
     * Set by clearSavedRegistration so the next onStop does not write the saved state back;
     * onCreateView resets it.
     */
    private var registrationCleared = false

    /**
     * Display states handled by applyPinRequestType; startPinCountdown gives PIN_SMS its own
     * duration and gives the others 20 seconds.
     */
    internal enum class PinRequestType {
        PIN_SMS,
        RESENDCODE,
        PIN_LIMIT_REACHED
    }

    /**
     * Every edit passes the whole current text to onPinEntered, which acts only once it is exactly
     * four characters long.
     */
    private val pinTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            val code = s.toString()
            onPinEntered(code)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // getInt returns 0 for a missing SCREENENUM key, so only the value 1 selects Phone and
        // anything else selects Email.
        if (arguments != null) {
            isSettingsPage = arguments!!.getBoolean("isSettingsPage", false)
            regionCode = arguments!!.getString("regionCode") ?: ""
            countryCode = arguments!!.getString("countryCode") ?: ""
            countryName = arguments!!.getString("countryName") ?: ""
            userNumber = arguments!!.getString("userNumber") ?: ""
            userEmail = arguments!!.getString("userEmail") ?: ""
            val userPassword = arguments!!.getString("password")
            userNikeName = arguments!!.getString("userNikeName") ?: ""
            isForgotPassword = arguments!!.getBoolean("isForgotPassword", false)
            val screen = arguments!!.getInt("SCREENENUM")
            screenEnum = if (screen == 1) Screen.Phone else Screen.Email
        } else {
            screenEnum = Screen.Email
        }
        // Activity extras are read after the arguments: their isSettingsPage flag always wins, and
        // on the settings page their region and email replace the argument values.
        if (activity != null && activity!!.intent != null) {
            val intent = activity!!.intent
            val extras = intent.extras
            if (extras != null) {
                isSettingsPage = extras.getBoolean("isSettingsPage", false)
                if (isSettingsPage) {
                    regionCode = extras.getString("regionCode") ?: ""
                    userEmail = extras.getString("userEmail") ?: ""
                }
            }
        }
        // Device info is filled before super.onCreate, so the verify methods find it ready once
        // the view exists.
        initDeviceInfo()
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Cleared again so that a recreated view saves its state in onStop.
        registrationCleared = false
        rootView = EnterPinScreenView(context, isSettingsPage)
        // Outside settings, the host activity's action bar gets a back arrow, and
        // onOptionsItemSelected handles its home id.
        if (!isSettingsPage) {
            (activity as AppCompatActivity).setSupportActionBar(rootView.toolBar)
            (activity as AppCompatActivity).getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity).getSupportActionBar()?.setDisplayShowHomeEnabled(true)
            // Picks how the back arrow drawable is loaded based on the device SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (activity as AppCompatActivity).getSupportActionBar()?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_arrow_back_blue))
            } else {
                (activity as AppCompatActivity).getSupportActionBar()?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back_blue))
            }
        }
        rootView.enterPinCode.addTextChangedListener(pinTextWatcher)
        // Saved state from preferences, or an in-memory registrationObject, overwrites the region,
        // country, number and email taken from the arguments.
        loadSavedRegistration()
        // The Email flow starts the countdown right away; the Phone flow only asks for the verify
        // status, so no countdown starts here.
        if (screenEnum === Screen.Email) {
            if (isForgotPassword) {
                rootView.changeNumber.setText(context?.getString(R.string.change_user_name))
            } else {
                rootView.changeNumber.setText(context?.getString(R.string.change_email))
            }
            startPinCountdown(PinRequestType.PIN_SMS)
        } else {
            checkVerifyStatus(userNumber, countryCode, regionCode)
            rootView.changeNumber.setText(context?.getString(R.string.change_number))
        }
        // Leaving to change the number or email drops both the in-memory and the saved
        // registration so the next screen starts fresh.
        rootView.changeNumber.setOnClickListener {
            if (isSettingsPage) {
                openSettingsPage()
            } else {
                registrationObject = null
                screenListener?.setRegistrationObject(null)
                clearSavedRegistration()
                screenListener?.changeNumberOrEmailInFromPinScreen(screenEnum)
            }
        }
        rootView.infoText.setOnClickListener {
            // The support email body includes the country code joined directly to the user number.
            var infoMessage1 = MainApplication.getMainContext().getString(R.string.email_supported_body, countryCode + userNumber)
            infoMessage1 = String.format(infoMessage1)
            val emailMessage = infoMessage1 + "\n" + MainApplication.getMainContext().getString(R.string.thanks)
            val emailTo = ZangiWrapper.getUrlByType(ApiEndpoint.SUPPORT_EMAIL.ordinal)
            sendEmail(context, emailTo, emailMessage, context?.getString(R.string.need_pin))
        }
        // Resend asks the server to accept the email again; on success, CheckEmailTask starts a
        // new PIN_SMS countdown.
        rootView.recentButton.setOnClickListener {
            rootView.infoText.setText("")
            rootView.timerText.setVisibility(View.VISIBLE)
            rootView.infoText.setText(context?.getString(R.string.send_pin_code_reg_when_email_true_sub_title))
            rootView.recentButton.setVisibility(View.GONE)
            if (isForgotPassword) {
                startEmailCheck(userEmail, regionCode)
            } else {
                startEmailCheck(userEmail, regionCode)
            }
        }
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The timer is cancelled with the view so its ticks stop updating timerText.
        hideKeyboard2(rootView.enterPinCode)
        cancelVerifyTimer()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar back arrow follows the same exit rules as the change-number link, but for
        // the Email and Phone flows it calls backFromPinScreen.
        if (item.itemId == android.R.id.home) {
            if (isSettingsPage) {
                openSettingsPage()
            } else {
                registrationObject = null
                screenListener?.setRegistrationObject(null)
                clearSavedRegistration()
                screenListener?.backFromPinScreen(screenEnum)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the typed PIN with userEmail to the email-verify request; fields are copied to locals
     * first, and the request is skipped if any of them is null.
     */
    private fun verifyEmailPin(pinCode: String) {
        val region = regionCode
        val osV = osVersion
        val app = appVersion
        val platform = platform
        val udid = udid
        val email = userEmail
        val engineVs = engineVersion
        val userAgent = encodedUserAgent
        val model = deviceModel

        if (region == null || osV == null || app == null || platform == null ||
                udid == null || email == null || engineVs == null || userAgent == null ||
                model == null) {
            return
        }
        BaseZangiFragment.getContactsStore().requestEmailVerify(email, pinCode,
                object : ResultCallback {
                    // The resource lookup can throw while the fragment is detached; both catches
                    // leave msg empty so a dialog can still show.
                    override fun showProgress(): Any? {
                        var msg = ""
                        try {
                            msg = resources.getString(R.string.progress_text_set_verify)
                        } catch (e: IllegalStateException) {
                            Logger.error("TAG", e.message)
                        } catch (e: Resources.NotFoundException) {
                            Logger.error("TAG", e.message)
                        }

                        val activity1 = activity
                        if (activity1 != null && !activity1.isFinishing) {
                            ProgressDialogUtils.showProgressDialog(activity1, "", msg, true)
                        }
                        return null
                    }

                    override fun onResult(result: ServiceResult<*>?): Any? {
                        // The progress dialog is dismissed before any branch, so it closes on
                        // every reply, including a null one.
                        ProgressDialogUtils.dismissProgressDialog()
                        if (result != null) {
                            if (result.isOk) {
                                // Among OK replies, only EMAIL_VERIFIED acts; any other OK message
                                // leaves the screen as it is.
                                if (result.message == "EMAIL_VERIFIED") {
                                    hideKeyboard2(rootView.enterPinCode)
                                    UserAccount.setRestoreEmail(email)
                                    // On the settings page, a confirmation dialog returns via
                                    // goBackIfNotSaved; otherwise saved state is cleared, user
                                    // data is handed on and the REGISTER_OK screen is shown.
                                    if (isSettingsPage) {
                                        val cl = DialogInterface.OnClickListener { dialog, which -> goBackIfNotSaved() }
                                        val activity1 = activity
                                        if (activity1 != null) {
                                            AlertDialogHelper.showSingleButtonDialog(activity1, R.string.titel_zangi, R.string.email_successfully_changed, R.string.ok, cl, true)
                                        }
                                    } else {
                                        // Clearing before leaving keeps onStop from saving this
                                        // finished registration again.
                                        clearSavedRegistration()
                                        screenListener?.setUserData(regionCode, countryCode, countryName, identityUsername!!, userNikeName)
                                        val zm = ZangiEngine.getInstance()
                                        zm.getZangiMainPreference().putString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", userNikeName, true)
                                        screenListener?.showScreen(Screen.REGISTER_OK)
                                    }
                                }
                            } else {
                                // Only these three error codes show the failure dialog; other
                                // error messages are ignored.
                                when (result.message) {
                                    "INTERNAL_ERROR", "INVALID_PIN", "PIN_DOES_NOT_EXIST" ->
                                        AlertDialogHelper.showZangiMessageDialog(activity, R.string.verification_failed_message, true)
                                }
                            }
                        } else {
                            showAlertMessage(R.string.not_connected_server_error)
                        }
                        return null
                    }
                })
    }

    /**
     * Preferences take priority over the in-memory object; the method returns true only when
     * neither holds a registration.
     */
    private fun loadSavedRegistration(): Boolean {
        val zm = ZangiEngine.getInstance()
        val temp = zm.getZangiMainPreference().getString("REGISTRATION_OBJACT", null)
        // An empty saved string counts as nothing saved and falls through to the in-memory object.
        if (temp != null && !TextUtils.isEmpty(temp)) {
            val gson = Gson()
            val regObj = gson.fromJson(temp, RegistrationObject::class.java)
            restoreRegistrationObject(regObj)
            return false
        }
        if (registrationObject != null) {
            restoreRegistrationObject(registrationObject)
            return false
        }
        return true
    }

    /**
     * Forgot-password path: sends the PIN with userNikeName as the identifier, and checks the
     * network before building the request.
     */
    private fun setForgotPasswordPin(pinCode: String) {
        if (!isNetworkConnected()) {
            showAlertMessage(R.string.not_connected)
            return
        }
        val region = regionCode
        val osV = osVersion
        val app = appVersion
        val platform = platform
        val udid = udid
        val email = userNikeName
        val engineVs = engineVersion
        val userAgent = encodedUserAgent
        val model = deviceModel

        if (region == null || osV == null || app == null || platform == null ||
                udid == null || email == null || engineVs == null || userAgent == null || model == null) {
            return
        }

        BaseZangiFragment.getContactsStore().requestForgotPasswordSetPin(email, pinCode, object : ResultCallback {
            override fun showProgress(): Any? {
                var msg = ""
                try {
                    msg = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }

                val a = activity
                if (a != null && !a.isFinishing) {
                    ProgressDialogUtils.showProgressDialog(a, "", msg, true)
                }
                return null
            }

            override fun onResult(result: ServiceResult<*>?): Any? {
                ProgressDialogUtils.dismissProgressDialog()
                if (result != null) {
                    // On success, the reply body is passed on as the token, and the nickname is
                    // stored under the same preference key the email flow uses, before moving to
                    // ENTER_NEW_PASSWORD.
                    if (result.isOk) {
                        clearSavedRegistration()
                        hideKeyboard2(rootView.enterPinCode)
                        screenListener?.setUserData(regionCode, countryCode, countryName, identityUsername!!, email)
                        screenListener?.setNikeName(email)
                        screenListener?.setToken(result.body as String)
                        val zm = ZangiEngine.getInstance()
                        zm.getZangiMainPreference().putString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", email, true)
                        screenListener?.showScreen(Screen.ENTER_NEW_PASSWORD)
                    } else {
                        // CUSTOMER_DOES_NOT_EXIST shows the generic server-error alert; unlisted
                        // codes show nothing.
                        when (result.message) {
                            "INTERNAL_ERROR" -> AlertDialogHelper.showZangiMessageDialog(activity, R.string.verification_failed_message, true)
                            "CUSTOMER_DOES_NOT_EXIST" -> showAlertMessage(R.string.not_connected_server_error)
                            "USER_DOES_NOT_EXIST" -> AlertDialogHelper.showZangiMessageDialog(activity, R.string.user_does_not_exist, true)
                            "INVALID_PIN", "PIN_DOES_NOT_EXIST" -> AlertDialogHelper.showZangiMessageDialog(activity, R.string.verification_failed_message, true)
                        }
                    }
                } else {
                    showAlertMessage(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }

    /**
     * Runs quietly with no progress dialog; only an OK reply whose body is INVALID creates a
     * RegistrationObject, with userEmail in both email fields.
     */
    private fun checkVerifyStatus(number: String, countryCode: String, regionCode: String) {
        val languageCode = Locale.getDefault().language
        BaseZangiFragment.getContactsStore().getVerify(number, countryCode, languageCode, regionCode,
                false, object : ResultCallback {
            override fun showProgress(): Any? {
                return null
            }

            override fun onResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (result.isOk) {
                        // Any other reply, including a null one, leaves registrationObject
                        // unchanged.
                        if (result.body == "INVALID") {
                            registrationObject = RegistrationObject(number, userEmail, userEmail, countryCode, regionCode, emailEnabled, countryName)
                        }
                    }
                }
                return null
            }
        })
    }

    /**
     * Both bounds must be given and the end must fit the text; the range is then enlarged 1.1
     * times and tinted with the app main color, otherwise the text is returned plain.
     */
    private fun buildHighlightedText(message: String, highlightStart: Int?, highlightEnd: Int?): SpannableString {
        val span = SpannableString(message)
        if (highlightStart != null && highlightEnd != null && highlightEnd <= span.length) {
            span.setSpan(RelativeSizeSpan(1.1f), highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color)), highlightStart, highlightEnd, 0)
        }
        return span
    }

    private fun initDeviceInfo() {
        // The device id is created once as a random UUID and persisted, so later calls reuse the
        // same value.
        udid = preferences.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null) {
            val newUdid = UUID.randomUUID().toString()
            preferences.putString("PHONE_UDID.com.beint.zangi.core.c.b", newUdid, true)
            udid = newUdid
        }
        deviceModel = Build.MANUFACTURER + " " + android.os.Build.DEVICE
        osVersion = android.os.Build.VERSION.RELEASE
        appVersion = "2.3.6"
        engineVersion = ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal)
        platform = "2"
        val modelSdk = DeviceManager.getModelSDKString()
        val simCoutryId = ZangiEngine.getInstance().getZangiMainPreference().getString(PrefKeys.SIM_COUNTRY, "")
        // encodedUserAgent holds the URL-encoded inherited languageCode.
        val lang = languageCode
        encodedUserAgent = URLEncoder.encode(lang, "UTF-8")
    }

    /**
     * Shows the progress dialog first, then runs CheckEmailTask on MainApplication.mainExecutor
     * when both values are present.
     */
    private fun startEmailCheck(email: String?, regionCode: String?) {
        val a = activity
        if (a != null && !a.isFinishing) {
            ProgressDialogUtils.showProgressDialog(a, "", resources.getString(R.string.progress_text_set_verify), true)
        }

        if (email != null && regionCode != null) {
            CheckEmailTask(this, email, regionCode).executeOnExecutor(MainApplication.mainExecutor)
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so a pending request does not keep a closed
     * screen in memory.
     */
    class CheckEmailTask() : AsyncTask<Void, Void, ServiceResult<SignInResponse>>() {

        private var parentRef: WeakReference<EnterPinFragment2>? = null
        private var email: String? = null
        private var regionCode: String? = null
        /**
         * The language is read once, when the task is constructed, and URL-encoded for the
         * request.
         */
        private val currentLanguage: String? = BaseZangiFragment.preferences.getString(AppConstants.languageCodeKey, "default")
        private val encodedLanguage: String = URLEncoder.encode(currentLanguage, "UTF-8")

        constructor(parent: EnterPinFragment2, email: String?, regionCode: String) : this() {
            parentRef = WeakReference(parent)
            this.email = email
            this.regionCode = regionCode
        }

        override fun doInBackground(vararg params: Void): ServiceResult<SignInResponse>? {
           // The request runs off the main thread; onPostExecute handles the reply back on the
           // main thread.
           return HttpServiceImpl.getInstance().updateEmailAttribute(email, regionCode, encodedLanguage, false)
        }

        override fun onPostExecute(serviceResult: ServiceResult<SignInResponse>?) {
            super.onPostExecute(serviceResult)
            ProgressDialogUtils.dismissProgressDialog()
            // Success means an OK reply whose message is exactly EMAIL_EXCEPTED; the fragment then
            // restarts the countdown and stores a RegistrationObject with no number.
            if (serviceResult != null && serviceResult.isOk && serviceResult.message == "EMAIL_EXCEPTED") {
                parentRef?.get()?.startPinCountdown(PinRequestType.PIN_SMS)
                parentRef?.get()?.registrationObject = RegistrationObject(null, email, email, parentRef?.get()?.countryCode, regionCode, parentRef?.get()?.emailEnabled, parentRef?.get()?.countryName)

            } else {
                // On failure with the fragment still present, a server message is shown as is; a
                // missing message shows the server-error alert and stops the timer; both then
                // switch to RESENDCODE.
                if (parentRef?.get() != null) {
                    val strMessage = serviceResult?.message
                    if (strMessage != null) {
                        AlertDialogHelper.showZangiStringDialog(parentRef?.get()?.context, strMessage, false)
                    } else {
                        parentRef?.get()?.showAlertMessage(R.string.not_connected_server_error)
                        parentRef?.get()?.cancelVerifyTimer()
                    }
                    parentRef?.get()?.applyPinRequestType(PinRequestType.RESENDCODE, 0)
                } else {
                    parentRef?.get()?.showAlertMessage(R.string.not_connected_server_error)
                }
            }
        }
    }

    private fun onPinEntered(code: String) {
        // Only a complete four-character code triggers a request; shorter or longer input is
        // ignored.
        if (code.length == 4) {
            if (isForgotPassword) {
                setForgotPasswordPin(code)
            } else {
                verifyEmailPin(code)
            }
        }
    }

    /**
     * A null object resets every field to its default: empty strings and emailEnabled true. The
     * restored values are also pushed to screenListener.
     */
    private fun restoreRegistrationObject(registrationObject: RegistrationObject?) {
        userEmail = registrationObject?.email ?: ""
        countryCode = registrationObject?.countryCode ?: ""
        regionCode = registrationObject?.regionCode ?: ""
        emailEnabled = registrationObject?.emailEnabled ?: true
        userNumber = registrationObject?.number ?: ""
        countryName = registrationObject?.countryName ?: ""
        screenListener?.setUserData(regionCode, countryCode, countryName, userNumber, userEmail)
        val timer = ZangiEngine.getInstance()
        // For example, a saved text of 42 gives a killTimerTime of 42000 ms; an empty or missing
        // value gives null.
        val timerStr = timer.getZangiMainPreference().getString("KILL_TIMER_TIME", null)
        // the saved timer text is in seconds
        this.killTimerTime = if (!TextUtils.isEmpty(timerStr)) timerStr!!.toLong() * 1000 else null
    }

    /**
     * UI changes are applied only while the activity is alive; millisUntilFinished is shown as
     * whole seconds, so 90000 shows 90.
     */
    private fun applyPinRequestType(pinRequestType: PinRequestType, millisUntilFinished: Long) {
        val second = millisUntilFinished / 1000
        val a = activity
        if (a != null && !a.isFinishing) {
            when (pinRequestType) {
                EnterPinFragment2.PinRequestType.PIN_SMS -> {
                    var m = MainApplication.getMainContext().getString(R.string.send_pin_code_reg_when_email_true_title)
                    infoMessage = String.format(m ?: "", userEmail)
                    rootView.infoText.setText(MainApplication.getMainContext().getString(R.string.send_pin_code_reg_when_email_true_sub_title))
                    if (isForgotPassword) {
                        rootView.changeNumber.setText(R.string.change_user_name)
                    } else {
                        rootView.changeNumber.setText(R.string.change_email)
                    }
                    val start = infoMessage.indexOf('+')
                    val end = userEmail.length + start
                    infoMessage = infoMessage.replaceFirst("+", "")
                    rootView.infoTextTitleText.setText(buildHighlightedText(infoMessage, start, end))
                    rootView.timerText.setText(second.toString())
                    rootView.infoTextTitleText.setVisibility(View.VISIBLE)
                    rootView.infoText.setVisibility(View.VISIBLE)
                    rootView.timerText.setVisibility(View.VISIBLE)

                }
                // Once the countdown ends, the timer is hidden and the resend button is shown in
                // its place.
                EnterPinFragment2.PinRequestType.RESENDCODE -> {
                    rootView.timerText.setVisibility(View.INVISIBLE)
                    rootView.infoText.setText(context?.getString(R.string.resend_code_text_sub_title))
                    rootView.recentButton.setVisibility(View.VISIBLE)
                }
                // The limit state hides the title, the timer and the change-number link.
                EnterPinFragment2.PinRequestType.PIN_LIMIT_REACHED -> {
                    rootView.infoTextTitleText.setVisibility(View.GONE)
                    rootView.timerText.setVisibility(View.GONE)
                    rootView.changeNumber.setVisibility(View.GONE)
                }
            }
        }
    }

    private fun startPinCountdown(pinRequestType: PinRequestType) {
        // Any earlier timer is cancelled first, so two countdowns never write to timerText at
        // once.
        cancelVerifyTimer()
        val verifyCountdownInterval = 1000L
        val totalCountdownTime = when (pinRequestType) {
            // A restored killTimerTime resumes the previous countdown; without it, PIN_SMS runs
            // for 90 seconds.
            PinRequestType.PIN_SMS -> killTimerTime ?: 1000L * 90
            else -> 1000L * 20
        }
        // Fills the labels with the full duration before the first tick arrives.
        applyPinRequestType(pinRequestType, totalCountdownTime)
        val text = rootView.timerText
        verifyTimer = object : VerifyPageCountDownTimer(pinRequestType, totalCountdownTime, verifyCountdownInterval, text, "") {
            override fun onTimeout(state: Any) {
                cancel()
                if (state is PinRequestType) {
                    when (state) {
                        // When a PIN_SMS countdown ends, the screen switches to the resend state;
                        // other states do nothing on timeout.
                        PinRequestType.PIN_SMS -> applyPinRequestType(PinRequestType.RESENDCODE, 0)
                        else -> {}
                    }
                }
                Logger.info(logTag, "REGISTRATION verifyCountDownTimer finalDialog()")
            }
        }
        verifyTimer?.start()
        // The keyboard opens on the PIN field each time a countdown starts.
        showKeyboardFor(rootView.enterPinCode)
    }

    private fun cancelVerifyTimer() {
        verifyTimer?.cancel()
    }

    override fun onStop() {
        super.onStop()
        // Nothing is saved after clearSavedRegistration ran.
        if (registrationCleared) return
        registrationObjectJson = Gson().toJson(registrationObject)

        // Gson writes a null object as the text null, so when registrationObject is null the value
        // already in preferences is kept instead.
        if (!TextUtils.isEmpty(registrationObjectJson) && registrationObjectJson!!.contains("null")) {
            val zm = ZangiEngine.getInstance()
            registrationObjectJson = zm.getZangiMainPreference().getString("REGISTRATION_OBJACT", null)
        }
        val zm = ZangiEngine.getInstance()
        zm.getZangiMainPreference().putString("REGISTRATION_OBJACT", registrationObjectJson, true)

        val timer = ZangiEngine.getInstance()
        // The visible countdown text is stored as seconds; restoreRegistrationObject parses it
        // back as a number.
        timer.getZangiMainPreference().putString("KILL_TIMER_TIME", rootView.timerText.getText().toString(), true)
    }

    /**
     * Removes both saved keys and blocks the next onStop from writing them back.
     */
    fun clearSavedRegistration() {
        val zm = ZangiEngine.getInstance()
        zm.getZangiMainPreference().putString("REGISTRATION_OBJACT", null, true)

        val timer = ZangiEngine.getInstance()
        timer.getZangiMainPreference().putString("KILL_TIMER_TIME", null, true)
        registrationCleared = true
    }

    /**
     * Reopens the settings email page with the current region and email, then leaves this screen
     * through goBackIfNotSaved.
     */
    fun openSettingsPage() {
        val bundle = Bundle()
        bundle.putBoolean("isSettingsPage", true)
        bundle.putString("regionCode", regionCode)
        bundle.putString("userEmail", userEmail)

        val navigator = getNavigator()
        navigator?.openActivityWithBundle(RegisterEmailFragment::class.java, bundle)
        goBackIfNotSaved()
    }
}
