/*
 * Runs the PIN step of registration: it asks the server to send a verification code, shows a
 * countdown while the user waits, and checks a four-character code that is typed in or captured
 * automatically. A typed code goes through handlePinEntered, either to signInByEmail or to
 * checkPinCode2, which may chain into sendVerification. Each request shows a progress dialog in
 * its callback's onStart and, on success, tells the hosting RegistrationActivity which step to
 * show next. When AppConstants.AUTO_PIN_ENABLED is set, an SMS receiver, a call receiver and a
 * call-log polling timer feed guessed codes into checkPinCode2, which stops them before it sends.
 * Registration data and the timer text are written to the configuration service in onStop and read
 * back in onCreateView, which then resumes the countdown instead of requesting a new code.
 */
package com.zalrebex.zangi.screens.register

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.CallLog
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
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
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity.RegistrationScreenType
import com.zalrebex.zangi.screens.register.RegistrationActivity.RegistrationStep
import com.zalrebex.zangi.screens.ui.EnterPinUI
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.google.gson.Gson

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

/**
 * Fragment that expects to be hosted by RegistrationActivity. It reads and updates the shared
 * registration data (number, email, country, new-user flag) through getRegistrationHost.
 */
class EnterPinFragment : BaseZangiFragment() {

    private var pushToken: String? = null
    /**
     * The device and session fields below are filled by setupViews. sendVerification and
     * checkPinCode2 refuse to send until every one of them is non-null.
     */
    private var deviceId: String? = null
    private var deviceName: String? = null
    private var osVersion: String? = null
    private var appVersion: String? = null
    private var engineVersion: String? = null
    private var encodedModel: String? = null
    private var platform: String? = null
    private var deviceModelName: String? = null
    private var accessToken: String? = null
    private var userId: String? = null
    /**
     * Taken from the host in onCreateView and replaced by restored data when there is any. The
     * check methods read them from the host again when they are still null.
     */
    private var countryCode: String? = null
    private var countryIso: String? = null
    private var enterPinUi: EnterPinUI? = null
    private var savedRegistrationJson: String? = null
    /**
     * Filled only after an email code has been sent. onStop serializes it with Gson under
     * REGISTRATION_OBJACT, and clearSavedState sets it back to null.
     */
    internal var savedRegistration: RegistrationObject? = null
    /**
     * Milliseconds restored from KILL_TIMER_TIME. The next PIN_SMS countdown uses it once and then
     * resets it to null, so later countdowns fall back to 90 s.
     */
    private var pinTimeoutMs: Long? = null
    private var userEmail: String? = null
    internal var registrationActivity: RegistrationActivity? = null
    /**
     * True while a pin check could not finish because the network was down. The INTERNET_CONECTED
     * observer reads it to replay pinCode.
     */
    private var pendingVerify: Boolean = false
    /**
     * Last typed four-character entry, kept so that a deferred check can be replayed when the
     * connection returns.
     */
    private var pinCode: String? = null
    private var headingText: String? = null
    private var pinEditText: EditText? = null
    private var infoText: TextView? = null
    private var subTitleText: TextView? = null
    private var timerText: TextView? = null
    private var changeNumberText: TextView? = null
    /**
     * Countdown shown in timerText. startVerifyCountdown cancels the previous one before creating
     * the next.
     */
    private var verifyCountdown: CountDownTimer? = null

    private var sendEmailButton: TextView? = null
    private var sendAudioPinButton: TextView? = null

    private var titleText: String? = null
    internal var tooManyAttemptsText: TextView? = null
    private var callReceiver: BroadcastReceiver? = null
    private var smsReceiver: BroadcastReceiver? = null

    /**
     * Non-null while call-log polling is active. startReadPhoneTimer and stopReadPhoneTimer treat
     * null as not running.
     */
    private var readPhoneTimer: CountDownTimer? = null
    internal val logTag: String = EnterPinFragment::class.java.canonicalName
    /**
     * Comes from the host, or from restored data. onCreateView uses it to decide whether to
     * request a code immediately.
     */
    private var isNewUser: Boolean? = false

    /**
     * Clickable span that returns the user to the user-id entry step. Its link text is drawn
     * without an underline.
     */
    private val spanCallback: ClickableSpan = object : ClickableSpan() {
        override fun onClick(textView: View) {
            Logger.info(logTag, "REGISTRATION spanCallback onClick()")
            val activity = getRegistrationHost()
            activity?.goBackTo(RegistrationStep.ENTER_USER_ID)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
    /**
     * Emptied by clearCachedViews when the view is destroyed.
     */
    private var cachedViews: HashMap<Any, Any>? = null

    /**
     * The link's current label decides where to go: if updateTimerUi set it to the change-email
     * text, it returns to email sign-in; otherwise it sets the host's forgot-back flag and returns
     * to phone entry. Saved state is cleared first, so the next onCreateView does not restore this
     * registration.
     */
    private val changeEmailListener = View.OnClickListener {
        clearSavedState()
        if (changeNumberText!!.text == getString(R.string.change_email)) {
            registrationActivity?.onEmailSignIn(RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL)
        } else {
            getRegistrationHost()?.forgotBtnClickToBack(true)
            registrationActivity?.onEmailSignIn(RegistrationActivity.RegistrationScreenType.BACK_TO_PHONE)
        }
    }

    /**
     * One button serves three actions, chosen by comparing its current label with string
     * resources: resend the email code, return to email sign-in, or open a support email draft. A
     * label matching none of them only clears the saved state.
     */
    private val resendListener = View.OnClickListener {
        clearSavedState()
        if (sendEmailButton?.text == getString(R.string.resend_code)) {
            sendEmailCode(getRegistrationHost()?.getUserEmail(), getRegistrationHost()?.getCountryIso())
        } else if (sendEmailButton?.text == getString(R.string.email_sign_in)) {
            registrationActivity?.onEmailSignIn(RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL)
        } else if (sendEmailButton?.text == getString(R.string.send_email)) {
            this.openSupportEmailIntent()
        }
    }

    /**
     * Requests a new code as PIN_AUDIO_TIME with error dialogs enabled. Because the type is not
     * PIN_SMS, the request goes out with isAutoReq true.
     */
    private val audioPinListener = View.OnClickListener {
        requestVerifyCode(PinRequestType.PIN_AUDIO_TIME, true)
    }

    /**
     * Every edit is forwarded to handlePinEntered, which ignores the text until it is exactly four
     * characters long.
     */
    private val pinTextWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun afterTextChanged(s: Editable) {
            this@EnterPinFragment.handlePinEntered(s.toString())
        }
    }

    /**
     * Full length of the call-log polling window. Subtracting the time left from it gives the
     * maximum age of a call that readRecentCallNumber will accept.
     */
    private val countdownTotal = 90_000L
    /**
     * Updated on every polling tick, so a restarted polling timer continues from the remaining
     * time instead of starting from 90 s again.
     */
    private var remainingTime = 90_000L
    /**
     * Interval between call-log reads while polling.
     */
    private val tickIntervalMs = 5_000
    /**
     * Codes for which the server returned a failed result. The polling timer skips call-log
     * numbers already listed here, so the same number is not resubmitted on every tick.
     */
    private val attemptedNumbers = ArrayList<String>()

    /**
     * Second request, made from checkPinCode2 when the pin check was accepted without the
     * sign-in-with-pin flow. clearAfter marks a code captured automatically, and useRawCode
     * receives the caller's isAutoAudio value.
     */
    private fun sendVerification(code: String?, clearAfter: Boolean, useRawCode: Boolean) {
        if (countryCode == null) countryCode = getRegistrationHost()?.getCountryCode()
        if (countryIso == null) countryIso = getRegistrationHost()?.getCountryIso()
        // As in checkPinCode2, any missing field aborts with a server error message before a
        // request is made.
        if (userId == null || code == null || deviceId == null ||
            deviceName == null || osVersion == null || appVersion == null ||
            engineVersion == null || encodedModel == null || platform == null ||
            deviceModelName == null || accessToken == null ||
            countryCode == null || countryIso == null) {
            showErrorMessage(R.string.not_connected_server_error)
            return
        }
        // Along with the device fields, the request carries the host's password and the push
        // token.
        getContactsStore().setVerify(userId, getRegistrationHost()?.getPassword(), code, deviceId, deviceName, osVersion, appVersion,
            engineVersion, encodedModel, platform, deviceModelName, accessToken, useRawCode, pushToken, countryCode, countryIso,
            AppConstants.APP_TYPE, object : ResultCallback {
                override fun onResult(result: ServiceResult<*>?): Any? {
                    // The progress dialog opened in onStart is dismissed before the result is
                    // examined, whatever the outcome.
                    ProgressDialogUtils.dismissProgressDialog()
                    if (result != null) {
                        if (result.isOk) {
                            // An ok status can still carry the invalid-verifycode message. In that
                            // case the try-again dialog is shown and the step does not advance.
                            if (result.message != null && result.message == "ERROR: invalide verifycode") {
                                if (registrationActivity != null) {
                                    AlertDialogHelper.showSingleButtonDialog(
                                        registrationActivity, R.string.verification_failed_title,
                                        R.string.verification_failed_message, R.string.button_try_again, null, true
                                    )
                                }
                            } else {
                                // clearAfter is true for codes from the SMS, call or call-log
                                // sources and false for typed codes. The saved state is cleared so
                                // a later onCreateView does not restore a finished registration.
                                registrationActivity?.setIsAutoPinSuccessful(clearAfter)
                                clearSavedState()
                                // An automatically captured code leads to the auto-success screen
                                // unless the host is in manual password mode. Typed codes, and
                                // manual mode, go to the registration-ok step.
                                if (clearAfter && !getRegistrationHost()!!.isPasswordManuallyMode) {
                                    registrationActivity?.show(RegistrationStep.AUTO_PIN_SUCCESS_SCREEN)
                                } else {
                                    registrationActivity?.show(RegistrationStep.HTTP_REGISTRATION_OK)
                                }
                            }
                        } else if (result.message != null && result.message == "Pin code is not valid") {
                            if (registrationActivity != null) {
                                AlertDialogHelper.showSingleButtonDialog(
                                    registrationActivity, R.string.verification_failed_title,
                                    R.string.verification_failed_message, R.string.button_try_again, null, true
                                )
                            }
                        }
                    } else {
                        showAlertMessage(R.string.not_connected_server_error)
                    }
                    result?.isOk
                    return null
                }

                // Reading resources can throw when the fragment is detached, so an empty progress
                // text is used in that case.
                override fun onStart(): Any? {
                    val progressText = try {
                        resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error(logTag, e.message)
                        ""
                    } catch (e: Resources.NotFoundException) {
                        Logger.error(logTag, e.message)
                        ""
                    }
                    // The dialog is not shown when the activity is finishing, because a dialog
                    // cannot be attached to a closing window.
                    if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                        ProgressDialogUtils.showProgressDialog(registrationActivity, "", progressText, true)
                    }
                    return null
                }
            })
    }

    /**
     * Every code source ends up here. showErrorDialog is true only for typed codes, so automatic
     * guesses that fail stay silent. clearAfter marks automatic capture, and isAutoAudio is passed
     * on as the audio flag.
     */
    private fun checkPinCode2(code: String?, showErrorDialog: Boolean, clearAfter: Boolean, isAutoAudio: Boolean) {
        // The automatic sources are stopped before the request, so no further guess arrives while
        // this one is in flight.
        stopReceiversIfEnabled()
        Logger.info(logTag, "Checking pin isAutoPin $clearAfter isAutoAudio $isAutoAudio")
        if (countryCode == null) countryCode = getRegistrationHost()?.getCountryCode()
        if (countryIso == null) countryIso = getRegistrationHost()?.getCountryIso()
        if (userId == null || code == null || deviceId == null ||
            deviceName == null || osVersion == null || appVersion == null ||
            engineVersion == null || encodedModel == null || platform == null ||
            deviceModelName == null || accessToken == null || countryCode == null || countryIso == null) {
            showErrorMessage(R.string.not_connected_server_error)
            return
        }
        getContactsStore().checkPinCode(userId, code, deviceId, deviceName, osVersion, appVersion,
            engineVersion, encodedModel, platform, deviceModelName, accessToken, isAutoAudio,
            pushToken, countryCode, countryIso, AppConstants.APP_TYPE, object : ResultCallback {
                override fun onResult(result: ServiceResult<*>?): Any? {
                    // The input was disabled in onStart and is enabled again before anything else
                    // happens.
                    pinEditText!!.isEnabled = true
                    ProgressDialogUtils.dismissProgressDialog()
                    // The result is handled only while connected. Otherwise a toast is shown and
                    // the attempt is marked pending, so the INTERNET_CONECTED observer can
                    // resubmit the last typed pinCode.
                    if (ZangiEngine.getInstance().networkService.isConnected) {
                        pendingVerify = false
                        if (result != null) {
                            if (result.isOk) {
                                if (result.message != null) {
                                    // This message means a wrong code. The dialog appears only for
                                    // typed codes.
                                    if (result.message == "ERROR: invalide verifycode") {
                                        if (showErrorDialog && registrationActivity != null) {
                                            AlertDialogHelper.showSingleButtonDialog(
                                                registrationActivity, R.string.verification_failed_title,
                                                R.string.verification_failed_message, R.string.button_try_again, null, true
                                            )
                                        }
                                    } else if (AppConstants.SIGN_IN_WITH_PIN) {
                                        val signIn = result.body as SignInResponse
                                        Logger.info(logTag, "x_access_token received")
                                        ZangiEngine.getInstance().configurationService.setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signIn.accessToken)
                                        if (signIn.virtualNetworkList != null && !signIn.virtualNetworkList!!.isEmpty()) {
                                            getRegistrationHost()?.setVirtualNetworkList(signIn.virtualNetworkList)
                                        }
                                        if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                                            getRegistrationHost()?.setIsAutoPinSuccessful(clearAfter)
                                            clearSavedState()
                                            if (clearAfter && getRegistrationHost() != null && !getRegistrationHost()!!.isPasswordManuallyMode) {
                                                getRegistrationHost()?.show(RegistrationStep.AUTO_PIN_SUCCESS_SCREEN)
                                            } else {
                                                getRegistrationHost()?.show(RegistrationStep.HTTP_REGISTRATION_OK)
                                            }
                                        }
                                    } else {
                                        // Without SIGN_IN_WITH_PIN, an accepted check is followed
                                        // by sendVerification to complete registration.
                                        sendVerification(code, clearAfter, isAutoAudio)
                                    }
                                } else if (!AppConstants.SIGN_IN_WITH_PIN) {
                                    sendVerification(code, clearAfter, isAutoAudio)
                                }
                            } else if (result.message == "Pin code is not valid") {
                                if (showErrorDialog && registrationActivity != null) {
                                    AlertDialogHelper.showSingleButtonDialog(
                                        registrationActivity, R.string.verification_failed_title,
                                        R.string.verification_failed_message, R.string.button_try_again, null, true
                                    )
                                }
                            } else {
                                showErrorMessage(R.string.not_connected_server_error)
                            }
                        } else {
                            showErrorMessage(R.string.not_connected_server_error)
                        }
                        // The condition reduces to a non-null, not-ok result. For example, a
                        // failed answer for 4821 adds 4821, but a null result adds nothing, so the
                        // polling timer may try that number again.
                        if ((result == null || !result.isOk) && result != null && code != null) {
                            attemptedNumbers.add(code)
                        }
                    } else {
                        // Offline: no dialog and no state change beyond the pending flag, which is
                        // set so the check can be replayed later.
                        showCustomToast(registrationActivity, R.string.not_connected)
                        pendingVerify = true
                    }
                    return null
                }

                override fun onStart(): Any? {
                    // The input is disabled while the request runs, so typing cannot start a
                    // second check.
                    pinEditText!!.isEnabled = false
                    val progressText = try {
                        resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error(logTag, e.message)
                        ""
                    } catch (e: Resources.NotFoundException) {
                        Logger.error(logTag, e.message)
                        ""
                    }
                    if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                        ProgressDialogUtils.showProgressDialog(registrationActivity, "", progressText, true)
                    }
                    return null
                }
            })
    }

    /**
     * Email path for a typed code. The host's country ISO and email are sent with the device
     * fields. On success, the returned device token is stored and the returned username becomes
     * the host's user number.
     */
    private fun signInByEmail(code: String) {
        val countryISO = getRegistrationHost()?.getCountryIso()
        val userEmail = getRegistrationHost()?.getUserEmail()
        // If any needed value is missing, a server-error dialog is shown and no request is sent.
        if (countryISO == null || osVersion == null || appVersion == null ||
            platform == null || deviceId == null || userEmail == null ||
            engineVersion == null || encodedModel == null || deviceName == null) {
            if (registrationActivity != null) {
                AlertDialogHelper.showZangiMessageDialog(registrationActivity, R.string.not_connected_server_error, true)
            }
            return
        }
        getContactsStore().requestSignInByEmail(countryISO, deviceName!!, osVersion!!, appVersion!!,
            platform!!, deviceId!!, code, userEmail, engineVersion!!, encodedModel!!, object : ResultCallback {
                override fun onResult(result: ServiceResult<*>?): Any? {
                    @Suppress("UNCHECKED_CAST")
                    val emailResult = result as ServiceResult<EmailRegistrationResponse>?
                    pendingVerify = false
                    pinEditText!!.isEnabled = true
                    ProgressDialogUtils.dismissProgressDialog()
                    if (emailResult != null && emailResult.body != null) {
                        if (emailResult.isOk) {
                            val number = emailResult.body.username
                            val token = emailResult.body.deviceToken
                            Logger.info(logTag, "x_access_token received")
                            ZangiEngine.getInstance().configurationService.setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", token)
                            getRegistrationHost()!!.setUserNumber(number)
                            clearSavedState()
                            if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                                registrationActivity?.show(RegistrationStep.HTTP_REGISTRATION_OK)
                            }
                        } else if (registrationActivity != null) {
                            AlertDialogHelper.showSingleButtonDialog(
                                registrationActivity, R.string.verification_failed_title,
                                R.string.verification_failed_message, R.string.button_try_again, null, true
                            )
                        }
                    } else {
                        showAlertMessage(R.string.not_connected_server_error)
                    }
                    // The automatic sources are restarted on every outcome except an ok result
                    // with a body. Each register method, and the polling start, returns early when
                    // already active, so restarting while they still run adds nothing.
                    if (emailResult == null || emailResult.body == null || emailResult.body != null && !emailResult.isOk) {
                        startReceiversIfEnabled()
                    }
                    return null
                }

                override fun onStart(): Any? {
                    pinEditText!!.isEnabled = false
                    val progressText = try {
                        resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error(logTag, e.message)
                        ""
                    } catch (e: Resources.NotFoundException) {
                        Logger.error(logTag, e.message)
                        ""
                    }
                    if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                        ProgressDialogUtils.showProgressDialog(registrationActivity, "", progressText, true)
                    }
                    return null
                }
            })
    }

    /**
     * Returns the number of the newest call-log entry if it is not outgoing and is no older than
     * timerDue milliseconds; otherwise it returns null. Example: timerDue 15000 and an incoming
     * call 10 s ago gives its number, while a call 20 s ago, or an outgoing call, gives null. A
     * missing call-log permission raises SecurityException and also gives null.
     */
    private fun readRecentCallNumber(context: Context?, timerDue: Long): String? {
        try {
            val projection = arrayOf("number", "normalized_number", "type", "date")
            // Only the newest call-log row is read; rows are sorted newest first.
            val sortOrder = "date DESC"
            // The cursor is asserted non-null. A null cursor throws, and the generic catch below
            // turns that into a null result.
            val cursor: Cursor = context!!.contentResolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, sortOrder)!!
            val pNumberIdx = cursor.getColumnIndex("number")
            val typeIdx = cursor.getColumnIndex("type")
            val dateIdx = cursor.getColumnIndex("date")
            var phoneNumber: String? = null
            if (cursor.moveToNext()) {
                phoneNumber = cursor.getString(pNumberIdx)
                val callType = cursor.getString(typeIdx)
                val callDate = cursor.getString(dateIdx)
                // The type column is read as a string and parsed. A non-numeric value throws and
                // ends in the generic catch.
                if (Integer.parseInt(callType) == CallLog.Calls.OUTGOING_TYPE) {
                    phoneNumber = null
                } else {
                    // Age of the call in milliseconds, measured against the current wall-clock
                    // time.
                    val timerDiff = System.currentTimeMillis() - java.lang.Long.valueOf(callDate)
                    Logger.info(logTag, "Read phone number last number delta $timerDiff timerDue $timerDue")
                    if (timerDiff > timerDue) {
                        phoneNumber = null
                    }
                }
            }
            cursor.close()
            return phoneNumber
        } catch (e: SecurityException) {
            Logger.error(logTag, e.message)
            return null
        } catch (e: java.lang.Exception) {
            Logger.error(logTag, e.message)
            return null
        }
    }

    /**
     * Asks the server to send a code. isAutoReq is false only for PIN_SMS. With SIGN_IN_WITH_PIN
     * the host's user number is searched; otherwise userId is. The response goes to VerifyCallback
     * together with the request type and the error-dialog flag. Without a host, nothing is sent.
     */
    internal fun requestVerifyCode(type: PinRequestType, showErrorDialog: Boolean) {
        val isAutoReq = type != PinRequestType.PIN_SMS
        val searchingNumber = if (AppConstants.SIGN_IN_WITH_PIN) getRegistrationHost()?.getUserNumber() else userId
        val host = getRegistrationHost()
        if (host != null) {
            getContactsStore().getVerify(searchingNumber, host.getCountryCode(),
                Locale.getDefault().language, host.getCountryIso(),
                isAutoReq, VerifyCallback(this, showErrorDialog, type))
        }
    }

    /**
     * Makes the characters from startIndex up to endIndex 10% larger and colors them with the
     * app's main color. Example: for "Sent to +12345" with userId 12345, the plus is at 8 and the
     * range 8..14 covers "+12345". No span is added when either index is null or endIndex goes
     * past the text.
     */
    private fun buildHighlightedText(baseText: String?, startIndex: Int?, endIndex: Int?): SpannableString {
        val spannableString = SpannableString(baseText)
        if (startIndex != null && endIndex != null && endIndex <= spannableString.length) {
            val span = RelativeSizeSpan(1.1f)
            spannableString.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.app_main_color)),
                startIndex, endIndex, 0)
        }
        return spannableString
    }

    /**
     * Must run after enterPinUi is created and userId is set. Titles are formatted with userId,
     * and every view is looked up inside enterPinUi.
     */
    private fun setupViews() {
        getRegistrationHost()!!.setTitle(R.string.title_enter_pin)
        getRegistrationHost()!!.setToolbarVisibility(true)
        getRegistrationHost()!!.setBackIconVisibility(true)

        // A random UUID is created and saved the first time, so later screens and restarts reuse
        // the same device id.
        deviceId = preferences.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (deviceId == null) {
            val newDeviceId = UUID.randomUUID().toString()
            preferences.putString("PHONE_UDID.com.beint.zangi.core.c.b", newDeviceId, true)
            deviceId = newDeviceId
        }

        // Only the URL encoding declares a checked exception here. If it throws, encodedModel
        // stays null and both check methods later stop with the server-error message.
        try {
            deviceName = Build.MANUFACTURER + " " + Build.DEVICE
            osVersion = Build.VERSION.RELEASE
            appVersion = "2.3.6"
            engineVersion = ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal)
            platform = "2"
            deviceModelName = DeviceManager.getModelSDKString()
            accessToken = ZangiEngine.getInstance().configurationService.getString(PrefKeys.ACCESS_TOKEN, "")
            // encodedModel holds the URL-encoded languageCode, not a device model.
            encodedModel = URLEncoder.encode(languageCode, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Logger.error(logTag, e.toString())
        }

        titleText = String.format(resources.getString(R.string.send_pin_code_reg_title), userId)
        headingText = String.format(resources.getString(R.string.check_phone_number_title), userId)
        pinEditText = enterPinUi!!.findViewById<View>(R.id.pin_code) as EditText
        pinEditText!!.addTextChangedListener(pinTextWatcher)
        // letterSpacing exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) pinEditText!!.letterSpacing = 0.5f
        pinEditText!!.hint = "----"
        infoText = enterPinUi!!.findViewById<View>(R.id.info_text) as TextView
        subTitleText = enterPinUi!!.findViewById<View>(R.id.registration_pin_sub_title) as TextView
        timerText = enterPinUi!!.findViewById<View>(R.id.timer_text) as TextView
        timerText?.visibility = View.VISIBLE
        changeNumberText = enterPinUi!!.findViewById<View>(R.id.change_number_textview) as TextView

        sendEmailButton = enterPinUi!!.findViewById<View>(R.id.send_email_btn) as TextView?
        sendAudioPinButton = enterPinUi!!.findViewById<View>(R.id.send_audio_pin_btn) as TextView?
        tooManyAttemptsText = enterPinUi!!.findViewById<View>(R.id.to_manyAttemps_textView) as TextView
        // These listeners use non-null references, so the layout in EnterPinUI must contain all of
        // these view ids.
        sendEmailButton!!.setOnClickListener(resendListener)
        sendAudioPinButton!!.setOnClickListener(audioPinListener)
        changeNumberText!!.setOnClickListener(changeEmailListener)
    }

    /**
     * Single-button dialog whose button only dismisses it. Nothing is shown when the activity
     * reference is null.
     */
    private fun showNoEmailDialog(title: Int, message: Int) {
        val clickListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        if (registrationActivity != null) {
            AlertDialogHelper.showSingleButtonDialog(registrationActivity, title, message, R.string.ok, clickListener, true)
        }
    }

    /**
     * Synchronized and null-guarded, so repeated starts register at most one receiver. A number
     * delivered in the extra is checked as an automatic audio code without error dialogs, but only
     * when it is longer than four characters.
     */
    @Synchronized
    private fun registerCallReceiver() {
        if (callReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val incomingNumber = intent.getStringExtra("com.zalrebex.elloapp.PHONE_NUMBER_FOR_LOGIN")
                Logger.info("CALL_RECEIVER", "INCOMING_CALL_NUMBER_FROM_RECEIVER ==== $incomingNumber")
                if (incomingNumber != null && incomingNumber.length > 4) {
                    checkPinCode2(incomingNumber, false, true, true)
                }
            }
        }
        callReceiver = receiver
        registrationActivity?.let {
            it.registerReceiver(receiver, IntentFilter("com.zalrebex.elloapp.CALLING_PHONE_NUMBER_FOR_LOGIN"),
                Context.RECEIVER_NOT_EXPORTED)
        }
        Logger.info(logTag, "CALL Receiver registered")
    }

    /**
     * Synchronized and null-guarded like the call receiver. SMS text without a colon, or ending in
     * one, is ignored. Example: "Your code: 4821" gives "4821", which is checked as an automatic,
     * non-audio code.
     */
    @Synchronized
    private fun registerSmsReceiver() {
        if (smsReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val smsText = intent.getStringExtra("com.zalrebex.elloapp.generic_sms_text") ?: return
                val smsTextLowercase = smsText.lowercase(Locale.getDefault())
                if (smsTextLowercase.contains(":") && !smsText.endsWith(":")) {
                    // the code follows the last colon of the message
                    val verifyCode = smsText.substring(smsText.lastIndexOf(":") + 1).trim { it <= ' ' }
                    checkPinCode2(verifyCode, false, true, false)
                }
            }
        }
        smsReceiver = receiver
        registrationActivity?.let {
            it.registerReceiver(receiver, IntentFilter("com.zalrebex.elloapp.generic_sms_receiver"),
                Context.RECEIVER_NOT_EXPORTED)
        }
        Logger.info(logTag, "SMS Receiver registered")
    }

    /**
     * INTERNET_CONECTED replays the stored typed code once when a check was deferred, and
     * INTERNET_CONECTION_FAILED marks a check as deferred. onDestroy removes both observers.
     */
    private fun registerEventListeners() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.INTERNET_CONECTED) { _ ->
            if (pendingVerify && pinCode != null) {
                // The flag is cleared before the replay, so a second connect event does not
                // resubmit the same code.
                pendingVerify = false
                handlePinEntered(pinCode!!)
                pinCode = null
            }
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.INTERNET_CONECTION_FAILED) { _ ->
            pendingVerify = true
        }
    }

    /**
     * Acts only at exactly four characters. On the two email screen types the code goes to
     * signInByEmail; on all others it goes to checkPinCode2 with error dialogs on and clearAfter
     * false.
     */
    private fun handlePinEntered(text: String) {
        if (text.length == 4) {
            pinCode = text
            if (registrationActivity?.getRegCurrentScreenEnum() == RegistrationActivity.RegistrationScreenType.ENTER_PIN_FOR_EMAIL ||
                registrationActivity?.getRegCurrentScreenEnum() == RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL) {
                signInByEmail(text)
            } else {
                checkPinCode2(text, true, false, false)
            }
        }
    }

    /**
     * Builds a mailto URI from the support address, a subject resource and a body with the user id
     * inserted through two format resources. When no installed app handles it, a no-email-account
     * dialog is shown instead.
     */
    private fun openSupportEmailIntent() {
        if (registrationActivity == null) return
        val pm = registrationActivity!!.packageManager
        val body = resources.getString(R.string.zangi_draft_email_text)
        val userIDWithPlus = resources.getString(R.string.user_id_with_plus)
        val userIDWithPlusValue = userIDWithPlus.format(userId)
        val draftEmailText = body.format(userIDWithPlusValue)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(
            "mailto:" + ZangiWrapper.getUrlByType(ApiEndpoint.SUPPORT_EMAIL.ordinal) +
                    "?subject=" + resources.getString(R.string.zangi_draft_email_subject) + "&body=" + draftEmailText
        )
        if (pm == null || intent.resolveActivity(pm) == null) {
            Logger.info(logTag, "No Intent available to handle action")
            showNoEmailDialog(R.string.no_email_account_title, R.string.no_email_account_text)
        } else {
            startActivity(intent)
        }
    }

    /**
     * Sets the texts and view visibility for one request state. It returns early when the activity
     * is gone or finishing. The time left is shown in whole seconds, so 90000 ms displays as 90.
     */
    internal fun updateTimerUi(type: PinRequestType, timeLeftMillis: Long) {
        val timeLeft = timeLeftMillis / 1000
        if (registrationActivity == null || registrationActivity!!.isFinishing) return
        when (type) {
            PinRequestType.PIN_SMS -> {
                // This first title and highlight are replaced at the end of the branch by the
                // phone or email version below.
                titleText = String.format(MainApplication.getContext()?.getString(R.string.send_pin_code_reg_call_title) ?: "", userId)
                val plusIndex = titleText!!.indexOf('+')
                infoText?.text = buildHighlightedText(titleText, plusIndex, plusIndex + (userId?.length ?: 0) + 1)
                subTitleText?.text = MainApplication.getContext()?.getString(R.string.send_pin_code_reg_call_subtitle) ?: ""
                val spanStart: Int
                if (registrationActivity!!.getRegCurrentScreenEnum() != RegistrationScreenType.ENTER_PIN_FOR_EMAIL &&
                    registrationActivity!!.getRegCurrentScreenEnum() != RegistrationScreenType.BACK_TO_EMAIL) {
                    titleText = String.format(MainApplication.getContext()?.getString(R.string.send_pin_code_reg_title) ?: "", userId)
                    subTitleText!!.text = MainApplication.getContext()?.getString(R.string.send_pin_code_reg_sub_title)
                    spanStart = titleText!!.indexOf('+')
                } else {
                    titleText = String.format(MainApplication.getContext()?.getString(R.string.send_pin_code_reg_when_email_true_title) ?: "", userEmail)
                    subTitleText!!.text = MainApplication.getContext()?.getString(R.string.send_pin_code_reg_when_email_true_sub_title)
                    changeNumberText!!.setText(R.string.change_email)
                    spanStart = titleText!!.indexOf('+')
                    titleText = titleText!!.replaceFirst("+", "")
                }
                val spanLength = if (registrationActivity!!.getRegCurrentScreenEnum() != RegistrationScreenType.ENTER_PIN_FOR_EMAIL &&
                    registrationActivity!!.getRegCurrentScreenEnum() != RegistrationScreenType.BACK_TO_EMAIL) {
                    (userId?.length ?: 0) + 1
                } else {
                    userEmail?.length ?: 0
                }
                infoText!!.text = buildHighlightedText(titleText, spanStart, spanStart + spanLength)
                timerText!!.text = timeLeft.toString()
                infoText!!.visibility = View.VISIBLE
                subTitleText!!.visibility = View.VISIBLE
                timerText!!.visibility = View.VISIBLE
                sendEmailButton!!.visibility = View.GONE
                sendAudioPinButton!!.visibility = View.GONE
            }
            // State shown when a countdown ends: the timer is hidden and the email or resend
            // button appears. In both sub-branches the audio button ends up hidden.
            PinRequestType.PIN_AUDIO_INFO -> {
                timerText!!.text = ""
                infoText!!.visibility = View.VISIBLE
                timerText!!.visibility = View.GONE
                sendAudioPinButton!!.visibility = View.VISIBLE
                sendEmailButton!!.visibility = View.GONE
                headingText = String.format(resources.getString(R.string.check_phone_number_auto_call_title), userId)
                val plusIndex = headingText!!.indexOf('+')
                // A value containing "null" is treated as absent, so the highlight is skipped for
                // it.
                if (userId != null && !userId!!.contains("null")) {
                    infoText?.text = buildHighlightedText(headingText, plusIndex, plusIndex + (userId?.length ?: 0) + 1)
                } else if (userEmail != null && !userEmail!!.contains("null")) {
                    infoText?.text = buildHighlightedText(headingText, plusIndex, plusIndex + (userEmail?.length ?: 0))
                }
                subTitleText?.text = resources.getString(R.string.check_phone_number_auto_call_sub_title)
                val spanStart: Int
                if (registrationActivity!!.getRegCurrentScreenEnum() != RegistrationScreenType.ENTER_PIN_FOR_EMAIL &&
                    registrationActivity!!.getRegCurrentScreenEnum() != RegistrationScreenType.BACK_TO_EMAIL) {
                    sendAudioPinButton!!.visibility = View.GONE
                    sendEmailButton!!.visibility = View.VISIBLE
                    var replacedStr = userId
                    // On phone screens an empty userId makes the title use the email instead, and
                    // the plus is then removed.
                    if (userId == "") replacedStr = userEmail
                    subTitleText?.text = resources.getString(R.string.send_pin_code_reg_when_audio_pin_false_sub_title)
                    headingText = String.format(resources.getString(R.string.send_pin_code_reg_when_audio_pin_false_title), replacedStr)
                    spanStart = headingText!!.indexOf('+')
                    if (userId == "") headingText = headingText?.replaceFirst("+", "")
                } else {
                    sendAudioPinButton!!.visibility = View.GONE
                    sendEmailButton!!.visibility = View.VISIBLE
                    // On email screens the shared button switches to the resend label, which
                    // resendListener maps to sendEmailCode.
                    sendEmailButton!!.setText(R.string.resend_code)
                    headingText = String.format(resources.getString(R.string.resend_code_text_title), userEmail)
                    subTitleText?.text = resources.getString(R.string.resend_code_text_sub_title)
                    changeNumberText!!.setText(R.string.change_email)
                    spanStart = headingText!!.indexOf('+')
                    headingText = headingText!!.replaceFirst("+", "")
                }
                val spanLength = if (registrationActivity!!.getRegCurrentScreenEnum() != RegistrationScreenType.ENTER_PIN_FOR_EMAIL &&
                    registrationActivity!!.getRegCurrentScreenEnum() != RegistrationScreenType.BACK_TO_EMAIL) {
                    (userId?.length ?: 0) + 1
                } else {
                    userEmail?.length ?: 0
                }
                infoText!!.text = buildHighlightedText(headingText!!, spanStart, spanStart + spanLength)
            }
            // Same layout as the call title of PIN_SMS, with the timer visible and both action
            // buttons hidden.
            PinRequestType.PIN_LIMIT_REACHED -> {
                titleText = String.format(resources.getString(R.string.send_pin_code_reg_call_title), userId)
                val spanStart = titleText!!.indexOf('+')
                val end = spanStart + (userId?.length ?: 0) + 1
                infoText!!.text = buildHighlightedText(titleText!!, spanStart, end)
                subTitleText?.text = MainApplication.getContext()?.getString(R.string.send_pin_code_reg_call_subtitle) ?: ""
                timerText!!.text = timeLeft.toString()
                timerText!!.visibility = View.VISIBLE
                sendEmailButton!!.visibility = View.GONE
                sendAudioPinButton!!.visibility = View.GONE
            }
            // Changes only the timer, leaving the texts from the previous state in place.
            PinRequestType.PIN_AUDIO_TIME -> {
                timerText!!.text = timeLeft.toString()
                timerText!!.visibility = View.VISIBLE
                sendEmailButton!!.visibility = View.GONE
            }
            // Hides every text and action view handled here, including the change link.
            PinRequestType.PIN_AUDIO_CALL -> {
                infoText!!.visibility = View.GONE
                timerText!!.visibility = View.GONE
                sendEmailButton!!.visibility = View.GONE
                sendAudioPinButton!!.visibility = View.GONE
                changeNumberText!!.visibility = View.GONE
            }
        }
        Logger.info(logTag, "TIMER_TEXT = " + timerText!!.text.toString())
    }

    /**
     * Non-cancelable dialog whose OK button closes the screen. Without a context, a short toast
     * with the same message is shown instead.
     */
    internal fun openFailureDialog() {
        val context = context
        if (context != null) {
            val builder = AlertDialogHelper.createAlertBuilder(context)
            builder.setTitle(context.resources.getString(R.string.titel_zangi))
            builder.setMessage(context.resources.getString(R.string.not_valid_number_message))
            builder.setCancelable(false)
            val okText = context.resources.getString(R.string.ok)
            okText.uppercase(Locale.getDefault())
            builder.setPositiveButton(okText) { _, _ -> closeScreen() }
            val dialog = builder.create()
            AlertDialogHelper.setCurrentDialog(dialog)
            if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                dialog.show()
                dialog.window!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        } else {
            val ctx = MainApplication.getContext()
            val msg = ctx.resources.getString(R.string.not_valid_number_message)
            val toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Returns the current activity cast to RegistrationActivity, exposed as RegistrationNavigator,
     * or null when detached. Any other host activity makes the cast throw ClassCastException.
     */
    fun getRegistrationHost(): RegistrationNavigator? {
        val context = activity
        return if (context != null) context as RegistrationActivity? else null
    }

    /**
     * Starts the SMS receiver, the call receiver and call-log polling together, and only when
     * auto-pin is enabled.
     */
    private fun startReceiversIfEnabled() {
        if (AppConstants.AUTO_PIN_ENABLED) {
            registerCallReceiver()
            registerSmsReceiver()
            startReadPhoneTimer()
        }
    }

    /**
     * Null-guarded, and starts from remainingTime. The first tick fires at start with 90000 left,
     * so the age limit is 0 and no call is accepted; at 75000 left the limit is 15000 ms. The
     * field is not cleared in onFinish, so polling starts again only after stopReadPhoneTimer.
     */
    @Synchronized
    private fun startReadPhoneTimer() {
        if (readPhoneTimer != null) return
        readPhoneTimer = object : CountDownTimer(remainingTime, tickIntervalMs.toLong()) {
            override fun onFinish() {
                Logger.info(logTag, "Read phone number timer Finish")
            }

            override fun onTick(millisUntilFinished: Long) {
                Logger.info(logTag, "Read phone number timer tick " + millisUntilFinished / 1000)
                remainingTime = millisUntilFinished
                val number = readRecentCallNumber(context, countdownTotal - millisUntilFinished)
                // Numbers the server has already rejected are skipped, so a stale incoming call is
                // not resubmitted every five seconds.
                if (number != null && !attemptedNumbers.contains(number)) {
                    checkPinCode2(number, false, true, true)
                }
            }
        }.start()
    }

    /**
     * Cancels any running countdown, then chooses its length: PIN_SMS uses the restored
     * pinTimeoutMs once, or 90 s, and every other type uses 20 s. The UI is updated at once, and
     * the timer gets timerText and a 1 s interval. On timeout, every PinRequestType except
     * PIN_AUDIO_CALL switches the screen to PIN_AUDIO_INFO.
     */
    internal fun startVerifyCountdown(type: PinRequestType) {
        cancelVerifyCountdown()
        val timeoutMs = if (type == PinRequestType.PIN_SMS) (pinTimeoutMs ?: 90_000L) else 20_000L
        if (type == PinRequestType.PIN_SMS) pinTimeoutMs = null
        updateTimerUi(type, timeoutMs)
        verifyCountdown = object : VerifyPageCountDownTimer(type, timeoutMs, 1_000L, timerText, "") {
            override fun onTimeout(state: Any) {
                this.cancel()
                if (state is PinRequestType) {
                    // A detached fragment ignores the timeout, because updateTimerUi needs the
                    // activity.
                    if (getRegistrationHost() == null) return
                    when (state) {
                        PinRequestType.PIN_SMS -> {
                            updateTimerUi(PinRequestType.PIN_AUDIO_INFO, 0L)
                        }
                        PinRequestType.PIN_AUDIO_INFO, PinRequestType.PIN_AUDIO_TIME, PinRequestType.PIN_LIMIT_REACHED -> {
                            updateTimerUi(PinRequestType.PIN_AUDIO_INFO, 0L)
                        }
                        else -> {
                        }
                    }
                }
                Logger.info(logTag, "REGISTRATION verifyCountDownTimer finalDialog()")
            }
        }
        verifyCountdown!!.start()
        showKeyPad(pinEditText)
    }

    /**
     * Counterpart of startReceiversIfEnabled. It runs before each pin check and in onDestroy.
     */
    private fun stopReceiversIfEnabled() {
        if (AppConstants.AUTO_PIN_ENABLED) {
            unregisterCallReceiver()
            unregisterSmsReceiver()
            stopReadPhoneTimer()
        }
    }

    /**
     * Cancels polling and clears the field, so a later startReadPhoneTimer can create a new timer.
     */
    @Synchronized
    private fun stopReadPhoneTimer() {
        if (readPhoneTimer != null) {
            readPhoneTimer!!.cancel()
            readPhoneTimer = null
        }
    }

    /**
     * Only cancels; the reference is kept until startVerifyCountdown replaces it.
     */
    internal fun cancelVerifyCountdown() {
        verifyCountdown?.cancel()
    }

    /**
     * The null guard means a second call does nothing, which avoids the IllegalArgumentException
     * that Android raises for unregistering an unknown receiver.
     */
    @Synchronized
    private fun unregisterCallReceiver() {
        if (callReceiver == null) return
        registrationActivity?.unregisterReceiver(callReceiver)
        callReceiver = null
    }

    @Synchronized
    private fun unregisterSmsReceiver() {
        if (smsReceiver == null) return
        registrationActivity?.unregisterReceiver(smsReceiver)
        smsReceiver = null
    }

    /**
     * Removes both stored keys and the in-memory object, so onCreateView starts fresh. The next
     * onStop then finds no saved object or stored JSON to write back, but it still stores the
     * timer text.
     */
    fun clearSavedState() {
        ZangiEngine.getInstance().configurationService.putString("REGISTRATION_OBJACT", null, true)
        ZangiEngine.getInstance().configurationService.putString("KILL_TIMER_TIME", null, true)
        savedRegistration = null
    }

    /**
     * Shows the progress dialog, then calls validateByEmail on the application's executor. On
     * success it restarts the PIN_SMS countdown and copies the host's registration data into
     * savedRegistration for onStop to persist. A failed result shows its own message, and a null
     * result shows a server error.
     */
    protected fun sendEmailCode(email: String?, iso: String?) {
        if (registrationActivity != null && !registrationActivity!!.isFinishing) {
            val progressText = resources.getString(R.string.progress_text_set_verify)
            ProgressDialogUtils.showProgressDialog(registrationActivity, "", progressText, true)
        }
        if (email == null || iso == null) return
        object : AsyncTask<Void, Void, ServiceResult<String>>() {
            override fun doInBackground(vararg params: Void): ServiceResult<String> {
                return HttpServiceImpl.getInstance().validateByEmail(email, iso, false)
            }

            override fun onPostExecute(result: ServiceResult<String>?) {
                super.onPostExecute(result)
                ProgressDialogUtils.dismissProgressDialog()

                if (result != null && result.isOk) {
                    startVerifyCountdown(PinRequestType.PIN_SMS)
                    savedRegistration = RegistrationObject(
                        getRegistrationHost()?.getUserNumber(),
                        getRegistrationHost()?.getUserEmail(),
                        getRegistrationHost()?.getUserID(),
                        getRegistrationHost()?.getCountryCode(),
                        getRegistrationHost()?.getCountryIso(),
                        getRegistrationHost()?.isNewUser(),
                        getRegistrationHost()?.getCountryName()
                    )
                } else if (result != null && !result.isOk) {
                    registrationActivity?.let { AlertDialogHelper.showZangiStringDialog(it, result.message, false) }
                } else{
                    showAlertMessage(R.string.not_connected_server_error)
                }
            }
        }.executeOnExecutor(MainApplication.getMainExecutor())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * The email from the arguments is kept only until onCreateView replaces it with the host's
     * value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registrationActivity = (activity as RegistrationActivity?)
        if (arguments != null) {
            userEmail = arguments!!.getString("email")
        }
    }

    /**
     * Order matters: the UI is created, then the host data is read, then setupViews runs and
     * auto-pin listening starts. After that the flow either restores saved registration data or
     * starts a new request.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        enterPinUi = if (context != null) {
            EnterPinUI(context!!)
        }else{
            EnterPinUI(MainApplication.getContext())
        }
        userId = getRegistrationHost()?.getUserID()
        userEmail = getRegistrationHost()?.getUserEmail()
        countryCode = getRegistrationHost()?.getCountryCode()
        countryIso = getRegistrationHost()?.getCountryIso()
        setupViews()
        // the SMS, call and call-log sources of an automatic PIN listen while the screen is up
        startReceiversIfEnabled()
        isNewUser = getRegistrationHost()?.isNewUser()
        // Stored JSON that is neither empty nor the literal "null" means the screen was left
        // mid-registration. The fields and the host are restored, the screen type follows whether
        // an email exists, and the countdown resumes without requesting a new code.
        val json = ZangiEngine.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
        if (!TextUtils.isEmpty(json) && json != "null") {
            val regObject = Gson().fromJson(json, RegistrationObject::class.java)
            userId = regObject.userId
            userEmail = regObject.userEmail
            countryCode = regObject.countryCode
            countryIso = regObject.countryIso
            isNewUser = regObject.isNewUser
            val userNumber = regObject.userNumber
            val countryName = regObject.countryName
            getRegistrationHost()?.setUserNumber(userNumber)
            getRegistrationHost()?.setUserEmail(userEmail)
            getRegistrationHost()?.setCountryCode(countryCode)
            getRegistrationHost()?.setCountryIso(countryIso)
            getRegistrationHost()?.setIsNewUser(isNewUser)
            getRegistrationHost()?.setCountryName(countryName)
            if (!TextUtils.isEmpty(userEmail)) {
                registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL)
            } else {
                registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.BACK_TO_PHONE)
            }
            val timerTimeStr = ZangiEngine.getInstance().configurationService.getString("KILL_TIMER_TIME", null)
            if (!TextUtils.isEmpty(timerTimeStr)) {
                // The stored value is in seconds. For example, "37" becomes 37000 ms for the next
                // PIN_SMS countdown.
                pinTimeoutMs = timerTimeStr?.toLong()!! *1000
            } else {
                pinTimeoutMs = null
            }
            startVerifyCountdown(PinRequestType.PIN_SMS)
        } else {
            // Phone screens for an existing user request an SMS-type code right away and return
            // early, skipping the countdown started below.
            if (registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.ENTER_PIN_FOR_EMAIL &&
                registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL &&
                !(isNewUser as Boolean)) {
                requestVerifyCode(PinRequestType.PIN_SMS, false)
                registerEventListeners()
                return enterPinUi
            }
            // After the forgot-and-back flow, the email code is sent again along with the
            // countdown. Otherwise only the countdown starts.
            if (getRegistrationHost()?.getForgotBtnClickToBack()!!) {
                startVerifyCountdown(PinRequestType.PIN_SMS)
                sendEmailCode(getRegistrationHost()?.getUserEmail()!!, getRegistrationHost()?.getCountryIso()!!)
            } else {
                startVerifyCountdown(PinRequestType.PIN_SMS)
            }
        }
        registerEventListeners()
        return enterPinUi
    }

    /**
     * Removes the observers and clears the deferred pin, so no replay happens after destruction,
     * then stops every automatic source.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserver(this)
        pendingVerify = false
        pinCode = null
        stopReceiversIfEnabled()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Gson turns a null savedRegistration into the string "null". In that case the JSON already
     * stored is read and written back unchanged. The timer text is stored as the seconds left, or
     * as "null" when there is no timer view.
     */
    override fun onStop() {
        super.onStop()
        savedRegistrationJson = Gson().toJson(savedRegistration)
        val isEmpty = TextUtils.isEmpty(savedRegistrationJson)
        if (!isEmpty && savedRegistrationJson == "null") {
            savedRegistrationJson = ZangiEngine.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
        }
        ZangiEngine.getInstance().configurationService.putString("REGISTRATION_OBJACT", savedRegistrationJson, true)
        ZangiEngine.getInstance().configurationService.putString("KILL_TIMER_TIME", timerText?.text?.toString() ?: "null", true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On every layout change the root view is placed 80 dp from the top of its parent.
        enterPinUi?.addOnLayoutChangeListener(View.OnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            enterPinUi?.y = dpToPx(80).toFloat()
        })
    }

    /**
     * Empties the cache map; onDestroyView calls this.
     */
    open fun clearCachedViews() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    /**
     * States of a code request. updateTimerUi uses them to choose the layout, and
     * startVerifyCountdown to choose the length. Only PIN_SMS gets the long timeout and is
     * requested with isAutoReq false.
     */
    enum class PinRequestType {
        PIN_SMS, 
        PIN_AUDIO_INFO, 
        PIN_LIMIT_REACHED, 
        PIN_AUDIO_TIME, 
        PIN_AUDIO_CALL
    }
}
