/*
 * Collects a phone number with its country, or an email address, and sends the user on to the next
 * registration step of the hosting RegistrationActivity. Three sources resolve the country, and
 * all of them end in setCountry: a server location lookup, a typed dial code searched on a
 * background task, and a pick returned from CountryListFragment. The floating button and the
 * keyboard Done action go through submitForm. When no country is known it runs a location lookup
 * first, then checkNumberAndProceed, which asks the contacts store about the user and either shows
 * a confirm dialog or opens the next step through registrationHost. The activity holds the screen
 * mode (PHONE, EMAIL and their BACK_TO variants), which steers validation, focus and routing.
 * Whether the code field is hidden, and the needLocation flag, carry the rest of the shared state.
 */
package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.calc.country.CountryInfo
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.keypad.KeypadHeightListener
import com.zalrebex.zangi.keypad.KeypadPopup
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.ui.EnterUserIdUI
import com.zalrebex.zangi.screens.utils.CountryListFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.UiUtils
import com.google.gson.Gson
import org.jsoup.internal.StringUtil

/**
 * Also listens for clicks on the switch button, and takes keyboard height changes from KeypadPopup
 * so it can move the floating button.
 */
class RegistrationFragment : BaseZangiFragment(), View.OnClickListener, KeypadHeightListener {
    private var contentView: View? = null
    private var enterUserIdUi: EnterUserIdUI? = null
    private var registrationActivity: RegistrationActivity? = null
    /**
     * Created in onCreateView over contentView. It reports heights to this fragment only between
     * onResume and onPause, and is dismissed in onDestroy.
     */
    private var keyboardHelper: KeypadPopup? = null

    /**
     * Last negative height difference seen while the floating button's bottom margin was at most
     * 90dp. It is subtracted when the button is lifted above the keyboard.
     */
    private var savedBottomOffset: Int? = null

    /**
     * Set through the public setters before the view exists. onCreateView reads them after the
     * default email screen is shown, and phone wins if both are true.
     */
    private var phoneScreenPending: Boolean = false
    private var emailScreenPending: Boolean = false
    /**
     * Offered to prefill a field: the email screen takes it only when it is not numeric, the phone
     * screen only when it has no @. Cleared when the user switches screens by hand.
     */
    private var prefilledUserId: String? = null

    private var phoneField: EditText? = null
    private var countryCodeField: EditText? = null
    private var countryNameView: TextView? = null
    /**
     * ISO of the resolved country. While it is null or empty, submitForm resolves the country from
     * location before any check.
     */
    private var countryIso: String? = null
    /**
     * Normalized dial code. It is set only when setCountry applies a country that did not come
     * from typing in the code field, and the email flow passes it on.
     */
    private var dialCode: String? = null

    private var switchScreenButton: TextView? = null
    /**
     * Both flags feed updateMenuEnabled. countrySelected turns true once a country is resolved or
     * the screen is EMAIL; canProceed turns true once the phone or email field has text.
     */
    private var countrySelected: Boolean = false
    private var canProceed: Boolean = false

    private var subtitleView: TextView? = null
    private var emailField: EditText? = null

    private var fadeAnimation: AlphaAnimation? = null
    private val TAG = RegistrationFragment::class.java.canonicalName
    /**
     * Opens the country picker for a result. 1915 is the request code that onActivityResult
     * matches before it reads the chosen country.
     */
    private val countryClickListener = View.OnClickListener {
        startFragmentActivity(
                CountryListFragment::class.java, BaseFragmentActivity::class.java,
                (Intent(AppConstants.countryItemClickAction)).putExtra(AppConstants.afterCountryItemClickAction, 0),
                1915
        )
    }

    /**
     * True while a location result may still fill in the country. Any edit of the code field, a
     * picker result, or an applied location result clears it; a failed connection sets it again.
     */
    private var needLocation = true

    /**
     * Shared by the phone and email fields. For example, emptying the email field while the phone
     * field still holds digits keeps canProceed true, because the phone field's length is checked
     * as well.
     */
    private val userIdWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable) {
            canProceed = s.length > 0 || (phoneField?.text?.length ?: 0) > 0
            updateMenuEnabled()
        }
    }

    private val countryCodeWatcher = object : TextWatcher {
        // Last lookup started, kept so that the next keystroke can cancel it.
        private var task: AsyncTask<*, *, *>? = null

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // setCountry detaches this watcher around its own writes, so only edits made
            // elsewhere, in practice the user's typing, stop a later location result from
            // overwriting the country.
            needLocation = false
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable) {
            searchCountry(s)
        }

        private fun searchCountry(editable: Editable) {
            // cancel(false) does not interrupt the running background work, but AsyncTask then
            // skips onPostExecute, so a stale lookup cannot overwrite the result of a newer one.
            if (task != null && task?.isCancelled == false) {
                task?.cancel(false)
            }
            task = object : AsyncTask<Editable, Void, CountryInfo?>() {
                private var found = false
                override fun doInBackground(vararg params: Editable): CountryInfo? {
                    var country: CountryInfo? = null
                    if (params.isNotEmpty()) {
                        // Text that is not numeric parses to -1 and counts as not found. Example:
                        // 374 parses and is looked up. 37a gives -1, so found stays false and
                        // setCountry(null, false) clears the field.
                        val parsedCode = StringUtils.parseIntOrDefault(params[0].toString(), -1)
                        if (params[0].isNotEmpty() && parsedCode != -1) {
                            val contactStore = MainApplication.getStorageService()
                            val list =
                                    contactStore?.getContactsByType(params[0].toString().toInt())

                            if (!list.isNullOrEmpty()) {
                                country = list[0]
                            }
                            // found means the text was a valid number even if no country matched
                            // it. It tells setCountry to leave alone the code field the user is
                            // typing in.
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
                    if (country != null) {
                        // The host keeps its own copy of the ISO, which is read later when the
                        // registration object is built.
                        registrationHost?.countryIso = country.iso
                    }
                    setCountry(country, found)
                }
            }.executeOnExecutor(MainApplication.getExecutor(), editable)
        }

    }

    /**
     * Uses find(), which accepts a match anywhere in the text unless AppConstants.emailPattern is
     * anchored itself.
     */
    fun isValidEmail(emailStr: String): Boolean {
        return AppConstants.emailPattern.matcher(emailStr).find()
    }

    /**
     * Keeps the floating button above the keyboard; i is the height difference from KeypadPopup,
     * and 0 returns the button to rest. Example: with no saved offset, i = 600 sets translationY
     * to -600. After a saved offset of -50, the same i gives -650. The !! cast requires the button
     * to sit in a FrameLayout.
     */
    private fun moveFloatingButton(i: Int) {
        val layoutParams = (enterUserIdUi?.floatingActionButton?.layoutParams as? FrameLayout.LayoutParams)!!
        if (layoutParams.bottomMargin <= dipToPxInt(90) && i < 0) {
            savedBottomOffset = i
        }
        if (i > 0) {
            Math.abs(savedBottomOffset ?: 0)
        }
        if (i <= 0) {
            enterUserIdUi?.floatingActionButton?.animate()?.translationY(0f)?.setDuration(310)?.setStartDelay(0)?.start()
        } else {
            enterUserIdUi?.floatingActionButton?.animate()?.translationY(-(i - (savedBottomOffset ?: 0)).toFloat())?.setDuration(310)?.setStartDelay(0)?.start()
        }
        // Setting the params again asks the button for a fresh layout.
        enterUserIdUi?.floatingActionButton?.layoutParams = layoutParams
    }

    /**
     * NEXT from the country code moves to the phone field, and DONE submits unless it came from
     * the country code. Both return true, so they are consumed even when nothing is done. Other
     * actions return false and fall through to the default handling.
     */
    private val editorActionListener = TextView.OnEditorActionListener { v, actionId, _ ->
        when (actionId) {
            EditorInfo.IME_ACTION_NEXT -> focusPhoneIfCountryCode(v.id)
            EditorInfo.IME_ACTION_DONE -> handleDoneAction(v.id)
            else -> return@OnEditorActionListener false
        }
        true
    }

    /**
     * Only the phone screens are validated; on EMAIL and BACK_TO_EMAIL this returns true. An empty
     * number only refreshes the menu state and shows no message. A non-numeric number, a missing
     * dial code, or a number that AppUtils cannot parse each show a message.
     */
    private fun validateNumberInput(dialCode: String?, phoneNumber: String?): Boolean {
        if (registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.EMAIL && registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL) {
            if (phoneNumber.isNullOrEmpty()) {
                updateMenuEnabled()
                return false
            }
            if (!UiHelper.isNumeric(phoneNumber)) {
                showInfoMessage(R.string.invalid_number_new)
                return false
            }
            if (dialCode.isNullOrEmpty()) {
                showInfoMessage(R.string.choose_country_to_join)
                return false
            }
            if (AppUtils.parsePhoneNumberWithoutPlus(phoneNumber, dialCode, false).isNullOrEmpty()) {
                showInfoMessage(R.string.invalid_number_new)
                return false
            }
        }
        return true
    }

    private fun submitForm() {
        if (!isNetworkConnected()) {
            showInfoMessage(R.string.not_connected)
            return
        }

        // Captured before the checks below; the routing itself reads the fields again.
        val selectedCountryIso = countryIso
        val selectedDialCode = countryCodeField?.text?.toString()

        // With no known country the flow stops here and resolves one from location.
        // lookupCountryFromLocation then continues with the same phone or email check by itself.
        if (selectedCountryIso.isNullOrEmpty() || selectedDialCode.isNullOrEmpty()) {
            lookupCountryFromLocation()
            return
        }

        if (registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.EMAIL && registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL) {
            // Any mode other than the two email ones counts as phone entry. The country name text
            // goes into the parameter that checkNumberAndProceed stores as the host's countryName.
            checkNumberAndProceed(countryCodeField?.text.toString(), phoneField?.text.toString(), null, countryNameView?.text.toString(), countryIso)
            return
        }
        if (isValidEmail((emailField?.text.toString()))) {
            checkNumberAndProceed(countryCodeField?.text.toString(), null, emailField?.text.toString(), countryNameView?.text.toString(), countryIso)
        } else {
            AlertDialogHelper.showOkDialog(registrationActivity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
        }
    }

    /**
     * Continues the email flow after the user check. Existing users are validated by email on the
     * server before moving on, while new users go straight to password entry. Either way the dial
     * code becomes the host's countryCode, the number becomes empty, and currentUserId becomes
     * userEmail. An empty id returns at once.
     */
    private fun checkEmailAndProceed(currentUserId: String?, selectedCountryIso: String?, selectedDialCode: String?, isNewUser: Boolean) {
        if (currentUserId.isNullOrEmpty()) {
            return
        }

        if (!isNewUser) {
            object : AsyncTask<Void, Void, ServiceResult<String>>() {
                override fun doInBackground(vararg params: Void): ServiceResult<String> {
                    // Runs on the app executor. The progress dialog opened by
                    // checkNumberAndProceed stays up until onPostExecute.
                    val serviceResult = HttpServiceImpl.getInstance().validateByEmail(currentUserId, selectedCountryIso, false)
                    return serviceResult
                }

                override fun onPostExecute(result: ServiceResult<String>?) {
                    super.onPostExecute(result)
                    ProgressDialogUtils.dismissProgressDialog()
                    if (result != null && result.isOk()) {
                        registrationActivity?.forgotBtnClickToBack(false)
                        registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL)
                        val registrationHost = registrationHost
                        // Snapshot of the host state, saved as JSON under REGISTRATION_OBJACT with
                        // KILL_TIMER_TIME cleared, before the next step opens.
                        val registrationObject = RegistrationObject(registrationHost?.userNumber, currentUserId, registrationHost?.userID, selectedDialCode, registrationHost?.countryIso, registrationHost?.isNewUser(), registrationHost?.countryName)
                        val json = Gson().toJson(registrationObject)
                        NotificationHelper.getInstance().settingsStore.putString("REGISTRATION_OBJACT", json, true)
                        NotificationHelper.getInstance().settingsStore.putString("KILL_TIMER_TIME", null, true)

                        // isNewUser is false inside this branch, so GENERATE_PASSWORD is the step
                        // that opens.
                        openScreen(if (isNewUser) RegistrationActivity.RegistrationStep.ENTER_PASSWORD_SCREEN else RegistrationActivity.RegistrationStep.GENERATE_PASSWORD, selectedDialCode, "", currentUserId)
                    } else if (result != null && !result.isOk()) {
                        val activity = activity
                        if (activity != null && !activity.isFinishing) {
                            AlertDialogHelper.showZangiStringDialog(activity, result.message, false)
                        }
                    } else {
                        showAlertMessage(R.string.not_connected_server_error)
                    }
                }
            }.executeOnExecutor(MainApplication.getExecutor())
        } else {
            // New users skip the server round trip. The progress dialog is closed after the step
            // switch, and only while the activity is alive.
            registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL)
            openScreen(RegistrationActivity.RegistrationStep.ENTER_PASSWORD_SCREEN, selectedDialCode, "", currentUserId)
            val activity = activity
            if (activity != null && !activity.isFinishing) {
                ProgressDialogUtils.dismissProgressDialog()
            }
        }
    }

    /**
     * Callers pass the dial code as currentUserId and the national number as selectedDialCode, so
     * 374 and 91234567 show as 37491234567. Confirm opens the password step with the dial code as
     * countryCode and the number as userNumber. Edit puts the keyboard back on the phone field. No
     * dialog appears once the activity is gone or finishing.
     */
    private fun showConfirmNumberDialog(currentUserId: String?, selectedDialCode: String?, isNewUser: Boolean) {
        val message = String.format(resources.getString(R.string.send_pin_code), "$currentUserId$selectedDialCode")
        val confirmClick = DialogInterface.OnClickListener { _, _ ->
            registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.BACK_TO_PHONE)
            openScreen(if (isNewUser) RegistrationActivity.RegistrationStep.ENTER_PASSWORD_SCREEN else RegistrationActivity.RegistrationStep.GENERATE_PASSWORD, currentUserId, selectedDialCode, "")
        }
        val dismissClick = DialogInterface.OnClickListener { _, _ ->
            showKeyboardFor(phoneField)
        }
        val activity = activity
        if (activity != null && !activity.isFinishing) {
            AlertDialogHelper.showMessageTwoButtonDialog(activity, R.string.approve_number, message, R.string.confirm, R.string.edit_number, confirmClick, dismissClick, false)
        }
    }

    /**
     * Binds the EnterUserIdUI views to fields and attaches the listeners; it must run before any
     * show method touches those fields. The phone and email fields share userIdWatcher and
     * editorActionListener.
     */
    private fun setupUi(ui: EnterUserIdUI) {
        countryNameView = ui.countryName
        UiUtils.setTextDirectionRtl(countryNameView)
        countryNameView?.setOnClickListener(countryClickListener)

        val name = registrationHost?.countryName
        // Restores a country name the host already holds.
        if (name != null && name.isNotEmpty()) {
            countryNameView?.text = name
        }

        countryCodeField = ui.countryCode
        // Attached here first; every setCountry call detaches it and attaches it again around its
        // own writes.
        countryCodeField?.addTextChangedListener(countryCodeWatcher)

        phoneField = ui.userId
        countryCodeField?.setOnEditorActionListener(editorActionListener)
        phoneField?.setOnEditorActionListener(editorActionListener)
        phoneField?.addTextChangedListener(userIdWatcher)
        phoneField?.requestFocus()
        subtitleView = ui.tvSubTitle

        emailField = ui.enterUserEmail
        emailField?.addTextChangedListener(userIdWatcher)
        emailField?.setOnEditorActionListener(editorActionListener)

        switchScreenButton = ui.switchScreenButton
        setupPlaceholder()
        switchScreenButton?.setOnClickListener(this)
    }

    /**
     * Asks the contacts store for the device location. The result is applied only while
     * needLocation is still true, so a country typed or picked meanwhile is kept. Once one result
     * has been applied, later ones are ignored.
     */
    private fun requestLocation() {
        BaseZangiFragment.getContactsStore().getLocation(object : ResultCallback {
            override fun onPreExecute(): Any? {
                Logger.info(TAG, "REGISTRATION getLocation() onPreExecute")
                return null
            }

            override fun onResult(result: ServiceResult<*>?): Any? {
                Logger.info(TAG, "REGISTRATION getLocation() onPostExecute")
                if (needLocation) {
                    parseLocationResult(result as ServiceResult<Map<String, String>>?)
                    needLocation = false
                }
                return null
            }
        })
    }

    private fun handleDoneAction(viewId: Int) {
        if (viewId == R.id.country_code) {
            return
        }
        submitForm()
    }

    /**
     * Only the country code field moves focus. NEXT from any other field is still consumed, with
     * no effect.
     */
    private fun focusPhoneIfCountryCode(viewId: Int?) {
        if (viewId == R.id.country_code) {
            showKeyboardFor(phoneField)
        }
    }

    /**
     * Both observers are keyed on this fragment and removed in onDestroy. A restored connection
     * retries location only when no country is known, and a failed one sets needLocation again so
     * that the retry's result gets applied.
     */
    private fun registerConnectionListeners() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.INTERNET_CONECTED) {
            if (countryIso == null) {
                requestLocation()
            }
        }
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.INTERNET_CONECTION_FAILED) { _: Any? -> needLocation = true }
    }

    /**
     * The body map's countryCode is an ISO code, used both for the host and for findContact. The
     * country is applied as not typed, so the code field is rewritten. Nothing happens without a
     * host.
     */
    private fun parseLocationResult(result: ServiceResult<Map<String, String>>?) {
        if (result == null || result.body == null) return
        val code = result.body!!["countryCode"]
        if (code != null && registrationHost != null) {
            registrationHost?.countryIso = code
            val contactStore = MainApplication.getStorageService()
            setCountry(contactStore?.findContact(code), false)
        }
    }

    private var doneMenuItem: MenuItem? = null

    /**
     * A hidden code field means the email screen is showing, so only canProceed counts; the phone
     * screen also needs a resolved country. Does nothing while doneMenuItem is null.
     */
    private fun updateMenuEnabled() {
        doneMenuItem?.isEnabled = if (countryCodeField?.visibility == View.GONE) {
            canProceed
        } else {
            countrySelected && canProceed
        }
    }

    /**
     * The single place where a resolved country reaches the views. fromCodeInput true leaves the
     * code field as typed. false rewrites the field from the country's dial code, or clears it for
     * null, and moves the keyboard to the phone field when a country is found.
     */
    private fun setCountry(country: CountryInfo?, fromCodeInput: Boolean) {
        // Detached while the code field is filled in, so the change does not start another lookup
        countryCodeField?.removeTextChangedListener(countryCodeWatcher)
        if (country != null) {
            countryIso = country.iso
            countryNameView?.text = country.name
            if (!fromCodeInput) {
                dialCode = UiHelper.normalizePhoneNumber(country.dialCode.toString())
                countryCodeField?.setText(String.format("%s", dialCode))
                showKeyboardFor(phoneField)
            }
        } else {
            countryNameView?.setText(R.string.choose_country)
            if (!fromCodeInput) {
                countryCodeField?.setText("")
            }
        }
        countryCodeField?.addTextChangedListener(countryCodeWatcher)
        // Only EMAIL, not BACK_TO_EMAIL, counts as selected without a country.
        countrySelected = (country != null || registrationActivity?.getRegCurrentScreenEnum() == RegistrationActivity.RegistrationScreenType.EMAIL)
        updateMenuEnabled()
    }

    /**
     * Used by submitForm when no country is known. It applies the location country whatever
     * needLocation holds, then runs the same phone or email routing as submitForm. Without a body
     * it closes the progress dialog and shows a server error.
     */
    fun lookupCountryFromLocation() {
        BaseZangiFragment.getContactsStore().getLocation(object : ResultCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                val locationResult = result as ServiceResult<Map<String, String>>
                if (locationResult.body != null) {
                    parseLocationResult(locationResult)

                    if (registrationActivity?.getRegCurrentScreenEnum() == RegistrationActivity.RegistrationScreenType.EMAIL || registrationActivity?.getRegCurrentScreenEnum() == RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL) {
                        if (!isValidEmail((emailField?.text.toString()))) {
                            AlertDialogHelper.showOkDialog(registrationActivity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
                        } else {
                            checkNumberAndProceed(countryCodeField?.text.toString(), null, emailField?.text.toString(), countryNameView?.text.toString(), countryIso)
                        }
                    } else {
                        checkNumberAndProceed(countryCodeField?.text.toString(), phoneField?.text.toString(), null, countryNameView?.text.toString(), countryIso)
                    }
                    return null
                } else {
                    val activity = activity
                    if (activity != null && !activity.isFinishing) {
                        ProgressDialogUtils.dismissProgressDialog()
                    }
                    showAlertMessage(R.string.not_connected_server_error)
                }
                return null
            }

            override fun onPreExecute(): Any? {
                return null
            }
        })
    }

    /**
     * Normalizes the dial code and number, validates them, then asks the contacts store whether
     * the user exists and routes to the next step. The fourth argument receives the country name
     * text from every caller. The progress dialog opened here is closed by the result handlers, or
     * on the email path by checkEmailAndProceed.
     */
    private fun checkNumberAndProceed(dialCode: String, userPhoneNumber: String?, currentUserId: String?, selectedPhoneNumber: String, selectedCountryIso: String?) {
        ContactsManagerHelper.setListLoaded(true)
        var str = ""
        // The lookup can throw while the fragment is detached, and the dialog then shows an empty
        // message.
        try {
            str = resources.getString(R.string.progress_text_check_number)
        } catch (ex: IllegalStateException) {
            Logger.error(TAG, ex.message)
        } catch (ex: Resources.NotFoundException) {
            Logger.error(TAG, ex.message)
        }
        if (registrationActivity != null && !registrationActivity!!.isFinishing) {
            ProgressDialogUtils.showProgressDialog(registrationActivity, "", str, true)
        }

        System.currentTimeMillis()
        var oneStep: String? = null
        var phoneNumber: String? = null

        // toLong().toString() drops a leading + and leading zeros: +374 gives 374, and 091234567
        // gives 91234567. If either parse fails, including a number too long for Long, oneStep is
        // null and phoneNumber is null, so a phone screen stops in validateNumberInput with no
        // message.
        try {
            oneStep = dialCode.toLong().toString()
            phoneNumber = userPhoneNumber?.toLong()?.toString()
        } catch (ex: NumberFormatException) {
            oneStep = null
        }

        if (!validateNumberInput(oneStep, phoneNumber)) {
            if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                ProgressDialogUtils.dismissProgressDialog()
            }
            return
        }
        if (isNetworkConnected()) {
            hideKeyboard2(phoneField)
            // The V3 check also sends the email, which is null on the phone path. The older check
            // sends only the number and dial code.
            if (AppConstants.isCheckNumberV3Enabled) {
                BaseZangiFragment.getContactsStore().checkNumberV3(phoneNumber, currentUserId, oneStep, object : ResultCallback {
                    public override fun onPreExecute(): Any? {
                        val activity = activity
                        if (activity != null && !activity.isFinishing) {
                            ProgressDialogUtils.showProgressDialog(activity, "", str, true)
                        }
                        Logger.info(TAG, "REGISTRATION onPreExecute")
                        return null
                    }

                    override fun onResult(result: ServiceResult<*>?): Any? {
                        if (result != null) {
                            if (result.isOk) {
                                if (result.body as String? == "INVALID") {
                                    ProgressDialogUtils.dismissProgressDialog()
                                    showInfoMessage(R.string.invalid_number_new)
                                } else {
                                    // A body of true picks password entry and any other
                                    // non-INVALID body picks the generated password step. The
                                    // value is stored as signInWithPassword; isNewUser is not
                                    // written on this path.
                                    val newUser = result.body as String? == "true"
                                    registrationHost?.countryName = selectedPhoneNumber
                                    registrationHost?.signInWithPassword = newUser

                                    if (registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.EMAIL && registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.RegistrationScreenType.BACK_TO_EMAIL) {
                                        // Phone flow: the confirm dialog decides the next step.
                                        // The progress dialog is left alone when the activity is
                                        // finishing.
                                        registrationHost?.signInWithPassword?.let { showConfirmNumberDialog(oneStep, phoneNumber, it) }
                                        val activity2 = activity
                                        if (activity2 != null && activity2.isFinishing) {
                                            return null
                                        }
                                        ProgressDialogUtils.dismissProgressDialog()
                                        return null
                                    } else {
                                        // The email flow passes this fragment's countryIso and
                                        // dialCode fields, not oneStep.
                                        registrationHost?.signInWithPassword?.let { checkEmailAndProceed(currentUserId, this@RegistrationFragment.countryIso, this@RegistrationFragment.dialCode, it) }
                                    }
                                }
                            } else {
                                val activity2 = activity
                                if (activity2 != null && !activity2.isFinishing) {
                                    ProgressDialogUtils.dismissProgressDialog()
                                }
                                showInfoMessage(R.string.not_connected_server_error)
                            }
                        } else if (registrationActivity != null) {
                            val activity3 = registrationActivity
                            if (activity3 != null && !activity3.isFinishing) {
                                ProgressDialogUtils.dismissProgressDialog()
                            }
                        }
                        return null
                    }
                })

            } else {
                BaseZangiFragment.getContactsStore().checkNumber(phoneNumber, oneStep, object : ResultCallback {
                    public override fun onPreExecute(): Any? {
                        var str = ""
                        try {
                            str = resources.getString(R.string.progress_text_check_number)
                        } catch (ex: IllegalStateException) {
                            Logger.error(TAG, ex.message)
                        } catch (ex: Resources.NotFoundException) {
                            Logger.error(TAG, ex.message)
                        }
                        val activity = activity
                        if (activity != null && !activity.isFinishing) {
                            ProgressDialogUtils.showProgressDialog(activity, "", str, true)
                            Logger.info(TAG, "REGISTRATION onPreExecute")
                        }
                        return null
                    }

                    override fun onResult(result: ServiceResult<*>?): Any? {
                        if (result!!.isOk) {
                            if (result.body as String? == "INVALID") {
                                showInfoMessage(R.string.invalid_number_new)
                            } else {
                                // NONE marks a new user. signInWithPassword is true only when a
                                // local chat whose id is the dial code followed by the number
                                // exists with count 0; for example, 374 and 91234567 look up
                                // 37491234567.
                                val newUser = result.body as String? == "NONE"
                                registrationHost?.setIsNewUser(newUser)
                                registrationHost?.countryName = selectedPhoneNumber
                                val storage = MainApplication.getStorageService()
                                val chatInfoByChatId = storage?.getChatInfo("$oneStep$phoneNumber")
                                registrationHost?.signInWithPassword =
                                        chatInfoByChatId != null && chatInfoByChatId.count == 0

                                // New users confirm the number first. Existing users go straight
                                // to the step that signInWithPassword chooses.
                                if (newUser) {
                                    showConfirmNumberDialog(oneStep, phoneNumber, registrationHost?.signInWithPassword!!)
                                } else {
                                    openScreen(if (registrationHost?.signInWithPassword == true) RegistrationActivity.RegistrationStep.ENTER_PASSWORD_SCREEN else RegistrationActivity.RegistrationStep.GENERATE_PASSWORD, oneStep, phoneNumber, "")
                                }
                            }
                        } else {
                            showInfoMessage(R.string.not_connected_server_error)
                        }
                        // Closed on every outcome of this check while the activity is alive, the
                        // INVALID case included.
                        val activity2 = activity
                        if (activity2 != null && !activity2.isFinishing) {
                            ProgressDialogUtils.dismissProgressDialog()
                        }
                        Logger.info(TAG, "REGISTRATION onPostExecute")
                        return null
                    }
                })
            }
        } else {
            val act = registrationActivity
            if (act != null && !act.isFinishing) {
                ProgressDialogUtils.dismissProgressDialog()
            }
            showInfoMessage(R.string.not_connected)
        }


    }

    /**
     * Writes the identifiers into the host and then switches step. userId becomes countryCode only
     * when it is not null, while userNumber and userEmail are overwritten even with null or empty.
     * Does nothing once the fragment holds no activity reference.
     */
    private fun openScreen(screenState: RegistrationActivity.RegistrationStep, userId: String?, userNumber: String?, userEmail: String?) {
        if (registrationActivity == null) return
        userId?.let {
            registrationHost?.countryCode = it
        }
        registrationHost?.userNumber = userNumber
        registrationHost?.userEmail = userEmail
        registrationHost?.show(screenState)
    }

    /**
     * The host activity seen as a RegistrationNavigator, or null when detached or finishing.
     * Callers use ?., so late async callbacks do nothing. The cast requires RegistrationActivity
     * as the host.
     */
    val registrationHost: RegistrationNavigator?
        get() {
            val activity = activity
            if (activity != null && !activity.isFinishing) {
                return activity as RegistrationActivity
            }
            return null
        }

    fun setEmailScreenPending(pending: Boolean) {
        emailScreenPending = pending
    }

    fun setPhoneScreenPending(pending: Boolean) {
        phoneScreenPending = pending
    }

    fun setPrefilledUserId(userId: String?) {
        prefilledUserId = userId
    }

    /**
     * Hides the phone and code fields but keeps the country name visible. updateMenuEnabled and
     * onClick read the hidden code field as email mode.
     */
    fun showEmailScreen() {
        if (registrationHost != null) {
            registrationHost?.backIconVisibility = false
            registrationHost?.setTitle(R.string.your_email)
        }
        phoneField?.visibility = View.GONE
        countryCodeField?.visibility = View.GONE
        countryNameView?.visibility = View.VISIBLE
        subtitleView?.text = context?.resources?.getString(R.string.confirm_email)
        emailField?.visibility = View.VISIBLE
        val userId = prefilledUserId
        // jsoup's isNumeric is false when any character is not a digit, so a phone-like id stays
        // out of the email field.
        if (!userId.isNullOrEmpty() && !StringUtil.isNumeric(userId)) {
            emailField?.setText(userId)
        }
        showKeyboardFor(emailField)
        switchScreenButton?.visibility = View.VISIBLE
        switchScreenButton?.text = context?.resources?.getString(R.string.registration_screen_swich_button_phone)
    }

    fun showPhoneScreen() {
        if (registrationHost != null) {
            registrationHost?.backIconVisibility = false
            registrationHost?.setTitle(R.string.your_phone)
        }
        subtitleView?.text = context?.resources?.getString(R.string.confirm_country)
        phoneField?.visibility = View.VISIBLE
        showKeyboardFor(phoneField)
        val userId = prefilledUserId
        // An id containing @ counts as an email and is not put into the phone field.
        if (!userId.isNullOrEmpty() && !userId.contains("@")) {
            phoneField?.setText(userId)
        }
        countryCodeField?.visibility = View.VISIBLE
        countryNameView?.visibility = View.VISIBLE
        emailField?.visibility = View.GONE
        switchScreenButton?.visibility = View.VISIBLE
        switchScreenButton?.text = context?.resources?.getString(R.string.registration_screen_swich_button_email)
    }

    /**
     * Handles the country picker result. needLocation is cleared first so that a late location
     * result cannot replace the user's pick. When the intent carries no country, the ISO saved
     * under ACTIVE_COUNTRY_ISO is looked up instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug(TAG, "onActivityResult")
        if (requestCode != 1915 || resultCode != Activity.RESULT_OK) return
        needLocation = false
        var country: CountryInfo? = data!!.getSerializableExtra("com.zalrebex.elloapp.active_country_new") as CountryInfo?
        if (country == null) {
            val iso = BaseZangiFragment.getPreferences().getString("ACTIVE_COUNTRY_ISO", "")
            val contactStore = MainApplication.getStorageService()
            country = contactStore?.findContact(iso)
        }
        if (country != null) {
            registrationHost?.countryIso = country.iso
        }
        setCountry(country, false)
    }

    /**
     * Decides which mode is showing from whether the code field is hidden, and switches to the
     * other one. Each switch clears prefilledUserId, so the other field is not filled with the
     * same id.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.switch_registration_email_or_phone_page) {
            if (countryCodeField?.visibility == View.GONE) {
                registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.PHONE)
                // An empty code field blocks proceeding once the phone screen shows.
                countryCodeField?.text?.let {
                    if (it.isEmpty()) {
                        canProceed = false
                    }
                }
                prefilledUserId = null
                showPhoneScreen()
            } else {
                prefilledUserId = null
                registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.EMAIL)
                showEmailScreen()
            }
        }
    }

    /**
     * Reloads the hints from resources and resets the country name to the choose prompt even when
     * a country was set. A pending location lookup is retried.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        countryNameView?.setText(R.string.choose_country)
        countryCodeField?.hint = getString(R.string.code)
        phoneField?.hint = getString(R.string.enter_phone_number)
        if (needLocation) {
            requestLocation()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Falls back to the application context when the fragment has none. The order matters: setupUi
     * binds the views before any show method uses them. The email screen is shown by default and
     * the pending flags then override it. The keypad popup needs contentView to be set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var context: Context? = context
        if (context == null) {
            context = MainApplication.getMainContext()
        }
        enterUserIdUi = EnterUserIdUI(context!!)
        setHasOptionsMenu(true)
        registrationHost?.toolbarVisibility = true
        registrationHost?.backIconVisibility = false
        registrationActivity = activity as RegistrationActivity?

        fadeAnimation = AlphaAnimation(0.2f, 1.0f)
        fadeAnimation?.duration = 250
        fadeAnimation?.interpolator = AccelerateInterpolator()
        fadeAnimation?.repeatMode = Animation.REVERSE

        setupUi(enterUserIdUi!!)

        registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.EMAIL)
        showEmailScreen()

        // A stored dummy number goes into the phone field once and is then cleared from the saved
        // state.
        val isDummyUser = BaseZangiFragment.getPreferences().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)
        if (isDummyUser) {
            val dummyUserNumber = NotificationHelper.getInstance().screenService.savedState.getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            if (dummyUserNumber != null) {
                phoneField?.setText(dummyUserNumber)
                NotificationHelper.getInstance().screenService.savedState.putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            }
        }

        if (needLocation) {
            requestLocation()
        }

        // Marks registration as not finished each time this screen is built.
        BaseZangiFragment.getPreferences().putBoolean("isPassedAllRegistrationPages", false, true)
        contentView = enterUserIdUi

        if (this.phoneScreenPending) {
            registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.PHONE)
            showPhoneScreen()
        } else if (this.emailScreenPending) {
            registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.RegistrationScreenType.EMAIL)
            showEmailScreen()
        }

        registerConnectionListeners()
        keyboardHelper = KeypadPopup(registrationActivity, contentView)

        // Posted so that the keypad opens after the view is attached.
        enterUserIdUi?.post {
            keyboardHelper?.showKeypad()
        }

        enterUserIdUi?.floatingActionButton?.setOnClickListener {
            submitForm()
        }

        return enterUserIdUi
    }


    /**
     * Removes the connection observers registered in onCreateView and closes the keypad popup.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserver(this)
        if (keyboardHelper != null) {
            keyboardHelper?.dismissKeypad()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.itemId
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns the floating button to rest and stops height callbacks while the screen is hidden;
     * onResume attaches them again.
     */
    override fun onPause() {
        super.onPause()
        moveFloatingButton(0)
        keyboardHelper?.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        // Only PHONE focuses the phone field. Every other mode, BACK_TO_PHONE included, focuses
        // the email field.
        if (registrationActivity?.getRegCurrentScreenEnum() == RegistrationActivity.RegistrationScreenType.PHONE) {
            showKeyboardFor(phoneField)
        } else {
            showKeyboardFor(emailField)
        }
        keyboardHelper?.setListener(this)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Sets the view 80dp from the top after every layout pass, over any y set elsewhere.
        enterUserIdUi?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            enterUserIdUi?.y = dipToPxInt(80).toFloat()
        }
    }

    /**
     * Called by KeypadPopup only while this fragment is registered, between onResume and onPause.
     */
    override fun onKeypadHeightChanged(heightDifference: Int, heightWithStatusBar: Int) {
        moveFloatingButton(heightDifference)
    }

    private fun setupPlaceholder() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
