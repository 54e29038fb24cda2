/*
 * Runs the PIN-entry step of registration for either an email or a phone sign-up. onCreate reads
 * the arguments and gathers device, app and engine values. onCreateView builds the screen,
 * restores any saved registration, and then either asks the server to email a code (email flow) or
 * checks the number (phone flow). Typing four characters into the PIN field calls verifyEmailPin
 * or verifyPhonePin; on success the returned token is stored as the identity password, the cached
 * registration is cleared and the listener shows REGISTER_OK. A countdown controls when the resend
 * button appears, and onStop saves the registration object and the remaining seconds so that
 * restoreSavedRegistration can resume them.
 */
package com.zalrebex.zangi.screens.register

import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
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
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.VerifyPageCountDownTimer
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.register.LoginActivity.ScreenEnum
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

/**
 * Every navigation and user-data call goes through listener with a safe call, so if the host never
 * calls setListener those steps are silently skipped.
 */
class EnterPinFragment3 : BaseZangiFragment() {

    private lateinit var rootView: EnterPinScreenView
    private var listener: RegistrationCallbacks? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Copied into every RegistrationObject built here; only applyRegistrationObject changes it.
     */
    private var canResend = true
    /**
     * Rebuilt on every PIN_SMS UI update from the formatted title string.
     */
    private var pinMessage : String = ""
    /**
     * Countdown length in milliseconds restored from the saved seconds; the next startCountdown
     * uses it once and then resets it to null.
     */
    private var killTimerTime : Long? = null

    /**
     * In-memory registration state. verifyRegistration and SendPinCodeTask set it, navigation away
     * or a successful sign-in clears it, and onStop serializes it.
     */
    private var registrationObject: RegistrationObject? = null
    private var registrationJson: String? = null

    private var regionCode : String = ""
    private var countryCode : String = ""
    private var countryName : String = ""
    private var userNumber : String = ""
    private var userEmail : String = ""
    /**
     * Assigned in both branches of onCreate, so it is always set before onCreateView reads it.
     */
    private lateinit var screenEnum : ScreenEnum

    /**
     * Filled in onCreate; each verify method checks the ones it sends for null before making a
     * request.
     */
    private var udid: String? = null
    private var deviceModel: String? = null
    private var platformType: String? = null
    private var androidVersion: String? = null
    private var appVersion: String? = null
    private var engineUrl: String? = null
    private var encodedUserAgent: String? = null
    private var sdkModel: String? = null
    private var engineKey: String? = null

    /**
     * Selects the UI state drawn by updateCountdownUi: PIN_SMS shows the running timer, RESENDCODE
     * shows the resend button, and PIN_LIMIT_REACHED hides the timer and the change link.
     */
    enum class PinRequestType {
        PIN_SMS,
        RESENDCODE,
        PIN_LIMIT_REACHED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // With no arguments bundle every string stays empty and the email flow is used.
        arguments?.let {
            regionCode = it.getString("regionCode", "")
            countryCode = it.getString("countryCode", "")
            countryName = it.getString("countryName", "")
            userNumber = it.getString("userNumber", "")
            userEmail = it.getString("userEmail", "")
            it.getString("password")
            // A value of 1 selects Phone; any other value selects Email, including a missing key,
            // because getInt then returns 0.
            val type = it.getInt("SCREENENUM")
            screenEnum = if (type == 1) ScreenEnum.Phone else ScreenEnum.Email
        } ?: run {
            screenEnum = ScreenEnum.Email
        }
        // The id is generated once and saved, so later launches send the same value.
        udid = getPreferenceManager().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null) {
            val udid_ = UUID.randomUUID().toString()
            getPreferenceManager().putString("PHONE_UDID.com.beint.zangi.core.c.b", udid_, true)
            udid = udid_
        }
        // Manufacturer and device name joined by one space.
        deviceModel = Build.MANUFACTURER + " " + Build.DEVICE
        androidVersion = Build.VERSION.RELEASE
        appVersion = "2.3.6"
        engineUrl = ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal)
        platformType = "2"
        sdkModel = DeviceManager.getModelSDKString()
        val engineImp : ZangiEngine = ZangiEngine.getInstance()
        // The fallback passed here is an empty string, not null.
        engineKey =  engineImp.getMainPreferenceManager().getString(PrefKeys.ENGINE_KEY, "")
        // languageCode comes from the base fragment; it is URL-encoded as UTF-8 and sent as the
        // encodedUserAgent argument of both verify calls.
        encodedUserAgent = URLEncoder.encode(languageCode, "UTF-8")

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = EnterPinScreenView(context, false)
        // The host must be an AppCompatActivity, otherwise this cast throws.
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(rootView.toolBar)
        appCompatActivity.getSupportActionBar()?.setDisplayShowHomeEnabled(true)
        appCompatActivity.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)

        // Lollipop and later use ContextCompat; older versions fall back to the deprecated
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appCompatActivity.getSupportActionBar()?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_arrow_back_blue))
        } else {
            appCompatActivity.getSupportActionBar()?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back_blue))
        }
        // Every edit to the field is passed to onPinTextChanged.
        rootView.enterPinCode.addTextChangedListener(textWatcher)
        // Must run before the branch below, because a restore overwrites userEmail, regionCode and
        // the other fields that sendPinCode and verifyRegistration read.
        val nothingRestored = restoreSavedRegistration()

        // The email flow requests a code only when nothing was restored, so recreating the screen
        // does not send another email. The countdown always starts here, using restored time if
        // there is any, and it starts again when SendPinCodeTask succeeds.
        if (screenEnum == ScreenEnum.Email) {
            rootView.changeNumber.text = context?.getString(R.string.change_email)
            if (nothingRestored) {
                sendPinCode(userEmail, regionCode)
            }
            startCountdown(PinRequestType.PIN_SMS)
        } else {
            // The phone flow starts no countdown here; verifyRegistration only prepares
            // registrationObject.
            verifyRegistration(userNumber, countryCode, regionCode)
            rootView.changeNumber.text = context?.getString(R.string.change_number)
        }
        // Drops both the in-memory and the saved registration before leaving, so a later visit to
        // this screen does not restore stale data.
        rootView.changeNumber.setOnClickListener(View.OnClickListener {
            registrationObject = null
            listener?.setRegistrationObject(null)
            clearRegistrationCache()
            listener?.changeNumberOrEmailInFromPinScreen(screenEnum)
        } as View.OnClickListener)
        rootView.infoText.setOnClickListener(View.OnClickListener {
            // Support mail body with the full number (country code followed by number) and a
            // thanks line, addressed to the SUPPORT_EMAIL endpoint.
            var message = MainApplication.getMainContext().getString(R.string.email_supported_body, countryCode + userNumber)
            message = String.format(message) + "\n" + MainApplication.getMainContext().getString(R.string.thanks)
            val send_to = ZangiWrapper.getUrlByType(ApiEndpoint.SUPPORT_EMAIL.ordinal)
            val title = context?.getString(R.string.need_pin)
            sendEmail(context, send_to, message, title)
        } as View.OnClickListener)
        // Resets the hint text and hides the button, then requests a new code. The countdown
        // restarts only if SendPinCodeTask reports success.
        rootView.recentButton.setOnClickListener(View.OnClickListener {
            rootView.infoText.text = ""
            rootView.timerText.visibility = View.VISIBLE
            rootView.infoText.text = context?.getString(R.string.send_pin_code_reg_when_email_true_sub_title)
            rootView.recentButton.visibility = View.GONE
            sendPinCode(userEmail, regionCode)
        } as View.OnClickListener)
        // Needed so that onOptionsItemSelected receives the home/up item.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow does the same cleanup as the change link before going back.
        if (item?.itemId == android.R.id.home) {
            registrationObject = null
            listener?.setRegistrationObject(null)
            clearRegistrationCache()
            listener?.backFromPinScreen(screenEnum)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
        // Gson turns a null object into the string "null". Any JSON containing "null" keeps the
        // value saved earlier instead, so a cleared object does not overwrite a good saved copy.
        registrationJson = Gson().toJson(registrationObject)
        if (!TextUtils.isEmpty(registrationJson) && registrationJson?.contains("null") == true) {
            registrationJson = NotificationHelper.getInstance().getMainPreferenceManager().getString("REGISTRATION_OBJACT", null)
        }
        NotificationHelper.getInstance().getMainPreferenceManager().putString("REGISTRATION_OBJACT", registrationJson, true)
        // The timer text holds whole seconds; applyRegistrationObject multiplies it by 1000 when
        // restoring.
        NotificationHelper.getInstance().getMainPreferenceManager().putString("KILL_TIMER_TIME", rootView.timerText.text.toString(), true)
    }

    /**
     * Builds registrationObject only when the call succeeds with the body "INVALID"; every other
     * outcome leaves the state unchanged and shows nothing.
     */
    private fun verifyRegistration(phone: String, region: String, dialCode: String) {
        getContactsStore().getVerify(phone, region, Locale.getDefault().getLanguage(), dialCode, false, object : ResultCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                if (result != null && result.isOk() && result.getBody() != null && result.getBody() == "INVALID") {
                    registrationObject = RegistrationObject(phone, userEmail, userEmail, region, dialCode, canResend, countryName)
                }
                return null
            }

            override fun onStart(): Any? {
                return null
            }
        })
    }

    /**
     * Enlarges the range from start to end by 10% and colours it with the app main colour. The
     * text is returned unstyled if either index is null or end is past the length.
     */
    private fun highlightPhoneCode(fullPhoneNumber: String, indexOfCountryCodeStart: Int?, indexOfCountryCodeEnd: Int?): SpannableString {
        val str = SpannableString(fullPhoneNumber)
        if (indexOfCountryCodeStart != null && indexOfCountryCodeEnd != null && indexOfCountryCodeEnd <= str.length) {
            val colorSpan = ForegroundColorSpan(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color))
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at the range edges out of the size
            // span; the colour span gets flags 0.
            str.setSpan(RelativeSizeSpan(1.1f), indexOfCountryCodeStart, indexOfCountryCodeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            str.setSpan(colorSpan, indexOfCountryCodeStart, indexOfCountryCodeEnd, 0)
        }
        return str
    }

    /**
     * Only afterTextChanged does anything, so verification sees the final text after each edit.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            /* not used */
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            /* not used */
        }

        override fun afterTextChanged(s: Editable?) {
            onPinTextChanged(s.toString())
        }
    }

    /**
     * Shows the progress dialog only while the activity is alive. SendPinCodeTask dismisses it in
     * onPostExecute; the task runs on the app's main executor.
     */
    private fun sendPinCode(email: String?, dialcode: String?) {
        activity?.let {
            if (!it.isFinishing) {
                ProgressDialogUtils.showProgressDialog(it, "", resources.getString(R.string.progress_text_set_verify), true)
            }
        }
        if (email != null && dialcode != null) {
            SendPinCodeTask(this, email, dialcode).executeOnExecutor(MainApplication.getMainExecutor())
        }
    }

    private fun onPinTextChanged(text: String?) {
        // Verification runs only when the length is exactly 4. Typing "1234" triggers it on the
        // fourth key; a fifth character does not trigger it again.
        if (text?.length == 4) {
            if (screenEnum == ScreenEnum.Email) {
                verifyEmailPin(text)
            } else {
                verifyPhonePin(text)
            }
        }
    }

    private fun verifyPhonePin(pinCode: String) {
        // onPinTextChanged routes only the Phone flow here, so the number is countryCode followed
        // by userNumber; for example "1" and "5550100" give "15550100".
        val number = if (screenEnum == ScreenEnum.Phone) {
            countryCode + userNumber
        } else {
            userNumber
        }
        // If any value the request needs is missing, a server error is shown and no request is
        // sent.
        if (udid == null || deviceModel == null || androidVersion == null ||
            appVersion == null || engineUrl == null || encodedUserAgent == null ||
            platformType == null || sdkModel == null || engineKey == null
        ) {
            showInfoMessage(R.string.not_connected_server_error)
            return
        }

        // onStart disables the field and shows progress; onResult re-enables it. This stops a
        // second four-character entry from starting an overlapping request.
        getContactsStore().checkPinCode(number, pinCode, udid as String, deviceModel as String, androidVersion as String, appVersion as String, engineUrl as String, encodedUserAgent as String, platformType as String, sdkModel as String, engineKey as String, false, "", countryCode, regionCode, AppConstants.USE_TEST_ENGINE_HTTP_SERVER, object : ResultCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                // Re-enabling and dismissing happen first, whatever the outcome.
                rootView.enterPinCode.isEnabled = true
                ProgressDialogUtils.dismissProgressDialog()
                val networkService = NotificationHelper.getInstance().getNetworkService()
                val isConnected: Boolean = networkService.isConnected()
                // Connectivity is checked after the response; when offline, only the not-connected
                // toast is shown, whatever the result.
                if (isConnected) {
                    if (result != null) {
                        if (result.isOk()) {
                            val message = result.message
                            if (message != null) {
                                // An OK result carrying exactly this message is still treated as a
                                // wrong code and shows the retry dialog.
                                if (message == "ERROR: invalide verifycode") {
                                    activity?.let {
                                        AlertDialogHelper.showSingleButtonDialog(it, R.string.verification_failed_title,
                                                R.string.verification_failed_message,
                                                R.string.button_try_again, null, true)
                                    }
                                } else {
                                    // The code is accepted: the access token becomes the
                                    // identity password and the sign-in goes on.
                                    if (AppConstants.USE_ACCESS_TOKEN == true) {
                                        // The body is cast to SignInResponse only when
                                        // USE_ACCESS_TOKEN is true; otherwise an accepted code
                                        // leads to no further step here.
                                        val signInResponse = result.getBody() as SignInResponse
                                        Logger.info(TAG, "x_access_token received")
                                        ZangiEngine.getInstance().getMainPreferenceManager().setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signInResponse.getAccessToken())

                                        // The network list is passed to the listener only when it
                                        // is non-null and non-empty, as a new ArrayList.
                                        if (null != signInResponse.virtualNetworkList) {
                                            val list = signInResponse.getVirtualNetworkList()
                                            if (!list.isNullOrEmpty()) {
                                                listener?.setVirtualNetworkList(ArrayList(signInResponse.virtualNetworkList))
                                            }
                                        }
                                        // Clearing and navigation happen only while the activity
                                        // is alive and not finishing; otherwise the saved
                                        // registration stays in place.
                                        activity?.let {
                                            if (!it.isFinishing) {
                                                clearRegistrationCache()
                                                registrationObject = null
                                                listener?.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A failed result with this exact message means a wrong code; any
                            // other failure is shown as a server error.
                            if (result.message == "Pin code is not valid") {
                                activity?.let {
                                    AlertDialogHelper.showSingleButtonDialog(it, R.string.verification_failed_title,
                                            R.string.verification_failed_message,
                                            R.string.button_try_again, null, true)
                                }
                            } else {
                                showInfoMessage(R.string.not_connected_server_error)
                            }
                        }
                    } else {
                        showInfoMessage(R.string.not_connected_server_error)
                    }
                } else {
                    showCustomToastRes(activity, R.string.not_connected)
                }
                return null
            }

            override fun onStart(): Any? {
                rootView.enterPinCode.isEnabled = false
                var progress = ""
                try {
                    // resources throws IllegalStateException when the fragment is detached; the
                    // progress text then stays empty and the dialog is still shown.
                    progress =  resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error(TAG, e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error(TAG, e.message)
                }

                activity?.let {
                    if (!it.isFinishing) {
                        ProgressDialogUtils.showProgressDialog(it, "", progress, true)
                    }
                }
                return null
            }
        })
    }

    fun getListener(): RegistrationCallbacks? {
        return listener
    }

    /**
     * Must be called by the host before callbacks are needed; null disables them.
     */
    fun setListener(listener: RegistrationCallbacks?) {
        this.listener = listener
    }

    private fun updateCountdownUi(pinType: PinRequestType, millisUntilFinished: Long) {
        // Integer division truncates; for example 89,999 ms shows as 89.
        val secondsUntilFinished = millisUntilFinished / 1000

        activity?.let {
            if (!it.isFinishing) {
                when (pinType) {
                    PinRequestType.PIN_SMS -> {
                        val context = MainApplication.getMainContext()
                        val title = context.getString(R.string.send_pin_code_reg_when_email_true_title)
                        // The title is formatted with the email. The first '+' is found and
                        // removed, and the highlight starts at its old index for the email's
                        // length. For example, '+' at index 10 and a 7-character email highlight
                        // indices 10 to 17 of the shortened text.
                        pinMessage = String.format(title, userEmail)

                        rootView.infoText.text = context.getString(R.string.send_pin_code_reg_when_email_true_sub_title)
                        rootView.changeNumber.setText(R.string.change_email)

                        val indexOfCountryCodeStart = pinMessage.indexOf('+')
                        pinMessage = pinMessage.replaceFirst("+", "")
                        val indexOfCountryCodeEnd = indexOfCountryCodeStart + userEmail.length
                        rootView.infoTextTitleText.text = highlightPhoneCode(pinMessage, indexOfCountryCodeStart, indexOfCountryCodeEnd)
                        rootView.timerText.text = secondsUntilFinished.toString()
                        rootView.infoTextTitleText.visibility = View.VISIBLE
                        rootView.infoText.visibility = View.VISIBLE
                        rootView.timerText.visibility = View.VISIBLE
                    }

                    PinRequestType.RESENDCODE -> {
                        // INVISIBLE hides the timer but keeps its layout space, while the resend
                        // button appears.
                        rootView.timerText.visibility = View.INVISIBLE
                        rootView.infoText.text = context?.getString(R.string.resend_code_text_sub_title)
                        rootView.recentButton.visibility = View.VISIBLE
                    }

                    PinRequestType.PIN_LIMIT_REACHED -> {
                        // GONE removes the title, timer and change link from the layout entirely.
                        rootView.infoTextTitleText.visibility = View.GONE
                        rootView.timerText.visibility = View.GONE
                        rootView.changeNumber.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun startCountdown(pinType: PinRequestType) {
        // Cancels any running timer first, so only one countdown ticks at a time.
        cancelCountdown()
        // PIN_SMS uses the restored time or else 90 s; any other type uses 20 s. For example, a
        // saved "42" gives killTimerTime 42,000, so the countdown runs 42 s, and the next call
        // runs 90 s.
        val totalTime = if (pinType == PinRequestType.PIN_SMS) killTimerTime ?: 90 * 1000L else 20 * 1000L
        // Cleared so a restored time is used by only one countdown.
        killTimerTime = null
        updateCountdownUi(pinType, totalTime)

        // Ticks every 1000 ms with timerText as its display; onTimeout receives data and checks it
        // for PIN_SMS.
        countDownTimer = object : VerifyPageCountDownTimer(pinType, totalTime, 1000, rootView.timerText, "") {
            override  fun onTimeout(data: Any) {
                this.cancel()

                if (data is PinRequestType && data == PinRequestType.PIN_SMS) {
                    // When a PIN_SMS countdown runs out, the resend UI is shown; any other type
                    // just stops.
                    updateCountdownUi(PinRequestType.RESENDCODE, 0)
                }
                Logger.info(TAG, "REGISTRATION verifyCountDownTimer finalDialog()")
            }
        }.start()
        showKeyboardFor(rootView.enterPinCode)
    }

    private fun cancelCountdown() {
        countDownTimer?.cancel()
    }

    private fun verifyEmailPin(pinCode: String) {
        val email = userEmail
        val regionCode = regionCode

       // sdkModel and engineKey are not checked because the email sign-in request does not send
       // them.
       if (deviceModel == null || androidVersion == null ||
                appVersion == null || platformType == null ||
                udid == null || engineUrl == null ||
                encodedUserAgent == null) {
            activity?.let {
                AlertDialogHelper.showZangiMessageDialog(activity, R.string.not_connected_server_error, true)
            }
            return
        }
        getContactsStore().requestSignInByEmail(regionCode,deviceModel as String , androidVersion as String ,appVersion as String ,platformType as String ,udid as String ,pinCode,email ,engineUrl as String ,encodedUserAgent as String, object  : ResultCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                rootView.enterPinCode.isEnabled = true
                // A null result dismisses progress, shows a server error and stops here.
                if (result == null) {
                    ProgressDialogUtils.dismissProgressDialog()
                    showAlertMessage(R.string.not_connected_server_error)
                    return null
                }
                ProgressDialogUtils.dismissProgressDialog()
                if (result.getBody() != null) {
                    if (result.isOk()) {
                        // On success the username goes to the listener and the device token is
                        // stored as the identity password, before the cached registration is
                        // cleared.
                        val username = (result.body as EmailRegistrationResponse).username
                        val device_token = (result.body as EmailRegistrationResponse).deviceToken
                        Logger.info(TAG, "x_access_token received")
                        ZangiEngine.getInstance().getMainPreferenceManager().setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", device_token)
                        clearRegistrationCache()
                        registrationObject = null
                        listener?.setUserData(this@EnterPinFragment3.regionCode, countryCode, countryName, username!!, email)
                        activity?.let {
                            if (!it.isFinishing) {
                                listener?.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
                            }
                        }
                    } else if (activity != null) {
                        // An OK-less result with a body shows the retry dialog; a missing body is
                        // shown as a server error.
                        AlertDialogHelper.showSingleButtonDialog(activity, R.string.verification_failed_title,
                                R.string.verification_failed_message,
                                R.string.button_try_again, null, true)
                    }
                } else {
                    showAlertMessage(R.string.not_connected_server_error)
                }
                return null
            }

            override fun onStart(): Any? {
                rootView.enterPinCode.isEnabled = false
                var progress =  ""
                try {
                     progress = resources.getString(R.string.progress_text_set_verify)
                } catch (e : IllegalStateException) {
                    Logger.error(TAG , e.message)
                } catch (e : Resources.NotFoundException) {
                    Logger.error(TAG , e.message)
                }
                activity?.let {
                    if (!it.isFinishing) {
                        ProgressDialogUtils.showProgressDialog(it, "", progress, true)
                    }
                }
                return null
            }

        })
    }

    // Returns true when no saved registration could be restored
    private fun restoreSavedRegistration(): Boolean {
        // A saved JSON copy takes precedence over the in-memory object; whichever is found is
        // copied into the fields.
        val mainPreferences = NotificationHelper.getInstance().getMainPreferenceManager()
        val saved = mainPreferences.getString("REGISTRATION_OBJACT", null)

        return if (!TextUtils.isEmpty(saved)) {
            val restoredObject: RegistrationObject? = Gson().fromJson(saved, RegistrationObject::class.java)
            applyRegistrationObject(restoredObject)
            false
        } else {
            if (registrationObject != null) {
                applyRegistrationObject(registrationObject)
                false
            } else {
                true
            }
        }
    }

    /**
     * A null object resets every field to an empty string and canResend to true. The resulting
     * values are pushed to the listener and the saved timer is loaded.
     */
    private fun applyRegistrationObject(restoredObject: RegistrationObject?) {
        userEmail = restoredObject?.email ?: ""
        countryCode = restoredObject?.countryCode ?: ""
        regionCode = restoredObject?.regionCode ?: ""
        canResend = restoredObject?.canResend ?: true
        userNumber = restoredObject?.number ?: ""
        countryName = restoredObject?.countryName ?: ""
        listener?.setUserData(regionCode, countryCode, countryName, userNumber, userEmail)
        val mainPreferences = NotificationHelper.getInstance().getMainPreferenceManager()
        val timerTime = mainPreferences.getString("KILL_TIMER_TIME", null)
        // A saved "42" becomes 42,000 ms; a null or empty value gives null, so startCountdown
        // falls back to 90 s.
        killTimerTime = if (!timerTime.isNullOrEmpty()) timerTime.toLong() * 1000  else null
    }

    /**
     * Holds the fragment through a WeakReference, so each get() may return null once the fragment
     * is gone; every access uses a safe call. sendPinCode passes the email as phoneNumber.
     */
    class SendPinCodeTask(parent: EnterPinFragment3, phoneNumber: String, regionCode: String) : AsyncTask<Void, Void, ServiceResult<String>>() {
        private val activityRef: WeakReference<EnterPinFragment3> = WeakReference(parent)
        private val phoneNumber: String = phoneNumber
        private val regionCode: String = regionCode

        override fun doInBackground(vararg params: Void?): ServiceResult<String> {
            // Runs off the main thread and calls validateByEmail with the email, region code and
            // false.
            return HttpServiceImpl.getInstance().validateByEmail(phoneNumber, regionCode, false)
        }

        override fun onPostExecute(result: ServiceResult<String>?) {
            super.onPostExecute(result)
            // Dismisses the dialog that sendPinCode showed, whatever the result.
            ProgressDialogUtils.dismissProgressDialog()
            if (result != null && result.isOk()) {
                // On success the countdown restarts at full PIN_SMS length and a new
                // RegistrationObject is stored for onStop to save.
                activityRef.get()?.startCountdown(PinRequestType.PIN_SMS)
                activityRef.get()?.setRegistrationObject(RegistrationObject(null, phoneNumber, phoneNumber, activityRef.get()?.countryCode, regionCode, activityRef.get()?.canResend, activityRef.get()?.countryName))
            } else {
                val parent = activityRef.get()
                if (parent != null) {
                    // A server-supplied message is shown as is; without one, a generic error
                    // appears and the countdown stops. In both cases the resend button is shown.
                    if (result?.message != null) {
                        AlertDialogHelper.showZangiStringDialog(parent.context, result.message, false)
                    } else {
                        parent.showAlertMessage(R.string.not_connected_server_error)
                        parent.cancelCountdown()
                    }
                    parent.updateCountdownUi(PinRequestType.RESENDCODE, 0)
                } else {
                    activityRef.get()?.showAlertMessage(R.string.not_connected_server_error)
                }
            }
        }
    }

    /**
     * Clears both keys written in onStop, so restoreSavedRegistration then finds nothing.
     */
    fun clearRegistrationCache() {
        NotificationHelper.getInstance().getMainPreferenceManager().putString("REGISTRATION_OBJACT", null, true)
        NotificationHelper.getInstance().getMainPreferenceManager().putString("KILL_TIMER_TIME", null, true)
    }

    /**
     * Called by SendPinCodeTask after a code is sent.
     */
    fun setRegistrationObject(registrationObject: RegistrationObject?) {
        this.registrationObject = registrationObject
    }

    companion object {
        /**
         * Log tag, also returned by getTag for callers outside the fragment.
         */
        private val TAG = "EnterPinScreen"
        fun getTag(): String {
            return TAG
        }
    }
}
