/*
 * Runs the sign-up and sign-in flow inside one activity. Each RegistrationStep passed to show
 * either puts a fragment into the single container, or runs an action that calls the account
 * service and then calls show again with the next step. Fragments read and write the number,
 * country, email, password and flags through the navigator getters and setters, and the network
 * calls use those same fields. A successful login reaches saveInfoAndStartEngine, which logs the
 * account in on a background executor and then moves to permission screens, the profile screen or
 * finishActivityWithResult. A saved REGISTRATION_OBJACT makes onCreate resume at PIN_CODE;
 * deleteKillAppData clears it on reset, on every back press and on HTTP_REGISTRATION_OK.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ActivityNavigation
import com.zalrebex.zangi.core.api.AccountApi
import com.zalrebex.zangi.core.chatinfo.ChatInfo
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.LoginResultItem
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.utils.UserAccount
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.managers.AccountManager
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.google.gson.Gson
import me.leolin.shortcutbadger.ShortcutBadger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Arrays
import java.util.Locale
import java.util.UUID

/**
 * Acts as the RegistrationNavigator for its fragments. Values entered during the flow are kept in
 * the fields below, and only the configuration keys written here hold values outside the instance.
 */
class RegistrationActivity : AppModeNotifierActivity(), RegistrationNavigator {
    /**
     * Set to the activity in onCreate and used only for dimension lookups in
     * setBackIconVisibility; before that it is null and the inset falls back to 0.
     */
    private var mContext: Context? = null
    private var isForgetPassword = false
    /**
     * Read by the PIN_CODE step. Together with the BACK_TO_EMAIL state it switches the screen type
     * to ENTER_PIN_FOR_EMAIL, so that back from the pin screen returns to email entry.
     */
    private var isBackForgotPage = false
    /**
     * Log tag for every Logger call in the class.
     */
    private val TAG = RegistrationActivity::class.java.canonicalName
    private var mIsAutoPinSuccessful = false
    /**
     * Becomes ChatInfo.count in saveInfoAndStartEngine: 1 when true, 0 when false. loginByPassword
     * sets it to true after a successful sign-in.
     */
    private var mIsGeneratedPassword = false
    /**
     * Set by fragments or by GENERATE_PASSWORD. registerLogin sends it unless
     * AppConstants.useStoredIdentityPassword is set, and loginByPassword and setPasswordV3 always
     * send it.
     */
    private var mPassword: String? = null
    /**
     * Chooses where RESET_PASSWORD goes: CREATE_PASSWORD_SCREEN when true, GENERATE_PASSWORD when
     * false. The setter forces it to true whenever AppConstants.alwaysSignInWithPassword is set.
     */
    private var mIsSignInWithPassword = false
    /**
     * An empty value makes getUserID build the ID from country code plus number. A non-empty value
     * makes getUserID use the number alone.
     */
    private var mUserEmail = ""
    /**
     * Replaced only by a non-empty list from a sign-in response, or through the setter, and passed
     * on to AccountManager.logIn.
     */
    private var virtualNetworkList: List<VirtualNetwork>? = null
    /**
     * Assigned in onCreate and set as the support action bar. setBackIconVisibility changes its
     * content inset.
     */
    private var toolbar: Toolbar? = null
    private var mUserCountryCode: String? = null
    private var mUserCountryName: String? = null
    private var mUserCountryIso: String? = null
    /**
     * With no email, getUserID joins it after the country code. For example, code "1" and number
     * "5550100" give "15550100".
     */
    private var mUserNumber: String? = null
    /**
     * Only stored here for fragments to fetch through getConfirmButton.
     */
    private var confirmMenuItem: MenuItem? = null
    /**
     * Decides GENERATE_PASSWORD's next step: REGISTER_USER when true, PIN_CODE otherwise. Also
     * passed to AccountManager.logIn.
     */
    private var mIsNewUser = false
    /**
     * Comes from the intent extra. In this mode the forgot buttons lead to RESET_PASSWORD, and
     * back on the last stack entry finishes the activity instead of sending the app to the
     * background.
     */
    private var mIsPasswordManuallyMode = false
    private var pinFragment: EnterPinFragment? = null
    /**
     * Kept so onBackPressed can flip the same fragment between its phone and email screens. While
     * null, a new one is created and pushed instead.
     */
    private var enterUserIDFragment: RegistrationFragment? = null

    // The getting started screen is shown only while it has not been completed yet
    private var mIsGettingStartedEnable = (if (AppConstants.isGettingStartedSupported) !NotificationHelper.getInstance().configurationService.getBoolean("GETTING_STARTED_IS_ENDED", false) else false)

    /**
     * Drives onBackPressed's branching and decides whether getUserEmail may fill the email from
     * the stored identity.
     */
    private var regCurrentScreenEnum: RegistrationScreenType = RegistrationScreenType.NONE

    /**
     * At most one pending login task is tracked. A new call cancels the previous one with
     * cancel(false), which does not interrupt a doInBackground already running but does skip its
     * onPostExecute.
     */
    private var regOkAsyncTask: AsyncTask<Void, Void, Void>? = null

    override fun isPasswordManuallyMode(): Boolean {
        return mIsPasswordManuallyMode
    }

    override fun setPasswordManuallyMode(isManuallyMode: Boolean) {
        mIsPasswordManuallyMode = isManuallyMode
    }

    /**
     * Each constant names either a fragment screen or an action. For screens, the name is both the
     * fragment tag and the back stack entry name, so goBackTo, popBackStack by name and
     * findFragmentByTag("PIN_CODE") depend on these exact names.
     */
    enum class RegistrationStep {
        GETTING_STARTED_SCREEN, ENTER_USER_ID, ENTER_PASSWORD_SCREEN, CONFIRM_FORGOTTEN_PASSWORD, CREATE_PASSWORD_SCREEN, GENERATE_PASSWORD, RESET_PASSWORD, LOGIN_USER, CHECK_ID_AND_PASSWORD, REGISTER_USER, PIN_CODE, HTTP_REGISTRATION_OK, STORAGE_PERMISSION_SCREEN, CONTACTS_PERMISSION_SCREEN, AUTO_PIN_SUCCESS_SCREEN, ADD_PROFILE_SCREEN, FINISH_ACTIVITY_WITH_RESULT, SET_PASSWORD, LOGIN_BY_PASSWORD;
    }

    /**
     * Persists the completed flag so later launches start elsewhere. It then pops the getting
     * started entry inclusively, so back cannot return to it, before pushing user ID entry.
     */
    override fun gettingStartedEnded() {
        if (supportFragmentManager != null && !isFinishing) {
            NotificationHelper.getInstance().configurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
            supportFragmentManager.popBackStack(RegistrationStep.GETTING_STARTED_SCREEN.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            show(RegistrationStep.ENTER_USER_ID)
        }
    }

    /**
     * Clears the saved registration object and the timer value. With the object gone, onCreate no
     * longer jumps to PIN_CODE.
     */
    private fun deleteKillAppData() {
        NotificationHelper.getInstance().configurationService.putString("REGISTRATION_OBJACT", null,true)
        NotificationHelper.getInstance().configurationService.putString("KILL_TIMER_TIME", null,true)
    }

    override fun getForgotBtnClickToBack(): Boolean {
        return isBackForgotPage
    }

    override fun forgotBtnClickToBack(isBackPage: Boolean?) {
        // The !! throws if a caller passes null.
        isBackForgotPage = isBackPage!!
    }

    /**
     * Tracks which part of the ID entry flow is active. EMAIL and PHONE are the two entry screens,
     * the BACK_TO values mean returning to one of them from a later step, and ENTER_PIN_FOR_EMAIL
     * means the pin screen was reached from email entry.
     */
    enum class RegistrationScreenType {
        NONE,
        EMAIL,
        PHONE,
        BACK_TO_EMAIL,
        BACK_TO_PHONE,
        ENTER_PIN_FOR_EMAIL
    }

    init {
        this.regCurrentScreenEnum = RegistrationScreenType.NONE
    }

    /**
     * CONFIRM_FORGOTTEN_PASSWORD goes straight through here to RESET_PASSWORD, with no screen in
     * between.
     */
    private fun approveNumberForgotPassword() {
        show(RegistrationStep.RESET_PASSWORD)
    }

    private fun getRegistrationService(): AccountApi {
        return NotificationHelper.getInstance().registrationService
    }

    /**
     * Wraps the step under the key "reg_permisison_id", spelled as written, so one
     * RegistrationPermissionFragment class can serve several steps.
     */
    private fun getBundle(screen: RegistrationStep): Bundle {
        val args = Bundle()
        args.putSerializable("reg_permisison_id", screen)
        return args
    }

    /**
     * Returns null when the stored JSON is empty or the literal text "null"; otherwise Gson parses
     * it. Malformed JSON makes Gson throw, and the exception is not caught here.
     */
    private fun getRegistrationObjact(): RegistrationObject? {
        val savedRegObject = NotificationHelper.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
        if (!TextUtils.isEmpty(savedRegObject) && savedRegObject != "null") {
            val gs = Gson()
            return gs.fromJson(savedRegObject, RegistrationObject::class.java)
        }

        return null
    }

    /**
     * Sends the user ID and a password to registerLoginUser. A plain success with a dummy item
     * goes to PIN_CODE. Otherwise it goes to RESET_PASSWORD when confirmEnable is true, which only
     * CHECK_ID_AND_PASSWORD passes, or to HTTP_REGISTRATION_OK when false. A success whose message
     * contains "Please verify user." in any case also goes to PIN_CODE, and any other success
     * message only dismisses the progress dialog.
     */
    private fun registerLogin(confirmEnable: Boolean) {
        // Uses the identity password that loginByPassword saved from the access token, with an
        // empty default when none is stored.
        val password = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        val passToUse = if (AppConstants.useStoredIdentityPassword) password else getPassword()
        getRegistrationService().registerLoginUser(getUserID(), passToUse, object : ResultCallback {
            @Override
            override fun onResult(result: ServiceResult<*>?): Any? {
                // The progress dialog is dismissed only while the activity is not finishing.
                if (!isFinishing) {
                    ProgressDialogUtils.dismissProgressDialog()
                }
                if (result == null) {
                    AlertDialogHelper.showZangiMessageDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                    return null
                }

                if (result.isOk) {
                    // A null message marks a plain success. The body is then cast to
                    // LoginResultItem, and the cast throws if the service returned another type.
                    if (result.message == null) {
                        val item = result.body as LoginResultItem
                        if (item.isDummy) {
                            show(RegistrationStep.PIN_CODE)
                        } else {
                            val screenType = if (confirmEnable) RegistrationStep.RESET_PASSWORD else RegistrationStep.HTTP_REGISTRATION_OK
                            show(screenType)
                        }
                        return null
                    }

                    if (result.message.contains("Please verify user.", true)) {
                        show(RegistrationStep.PIN_CODE)
                        return null
                    }

                } else {
                    // Only these two exact failure messages get a dialog. Every other failure
                    // returns after the progress dialog is dismissed.
                    if (result.message != "Invalid ID or password." && result.message != "Password is wrong")
                        return null

                    // The only listener given to the dialog. In manual mode it goes to
                    // RESET_PASSWORD; otherwise it goes to CONFIRM_FORGOTTEN_PASSWORD, which
                    // itself shows RESET_PASSWORD, so both paths reach the same step.
                    val positiveOnClickListener = DialogInterface.OnClickListener { _, _ ->
                        if (isPasswordManuallyMode()) {
                            show(RegistrationStep.RESET_PASSWORD)
                        } else {
                            show(RegistrationStep.CONFIRM_FORGOTTEN_PASSWORD)
                        }
                    }
                    AlertDialogHelper.showTwoButtonDialog(
                            this@RegistrationActivity,
                            R.string.invalid_passweord,
                            R.string.password_not_correct_invalid,
                            R.string.button_try_again,
                            R.string.forgot_pass_btn,
                            null,
                            positiveOnClickListener,
                            false)
                }
                return null
            }

            // If the string lookup fails, the error is logged and the dialog is still shown with
            // an empty message.
            override fun showProgress(): Any? {

                var message = ""
                try {
                    message = resources.getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Logger.error(TAG, e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error(TAG, e.message)
                }
                ProgressDialogUtils.showProgressDialog(this@RegistrationActivity, "", message, true)
                return null
            }
        })
    }

    /**
     * Signs in with ID, email and password, along with device details, language and push token. On
     * success it stores the returned access token and number as the identity, and then either
     * finishes the registration or routes to permission screens.
     */
    private fun loginByPassword() {
        // The device UDID is created once and persisted, so later logins reuse the same value.
        var phone_udid = configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (phone_udid == null) {
            phone_udid = UUID.randomUUID().toString()
            configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", phone_udid, true)
        }
        // Manufacturer and device name joined by a single space.
        val deviceModel = Build.MANUFACTURER + " " + Build.DEVICE
        val androidVersion = Build.VERSION.RELEASE
        // Passes the enum's ordinal, so reordering ApiEndpoint would change the value that is
        // looked up.
        val urlByType = ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal)
        var lang = ""
        // UTF-8 is always supported on the JVM, so the "en" fallback in the catch is only a guard.
        try {
            lang = URLEncoder.encode(getCurrentLanguage(), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Logger.error(TAG, e.toString())
            lang = "en"
        }

        // An empty string is sent when no push token has been stored.
        val fcm_token = ZangiEngine.getInstance().configurationService.getString(PrefKeys.pushToken, "")
        getRegistrationService().loginUserByPassword(getUserID(), getUserEmail(), getPassword(), phone_udid, deviceModel, androidVersion, "2.3.6", urlByType, lang, "2", fcm_token,
                object : ResultCallback {
                    @Override
                    override fun onResult(result: ServiceResult<*>?): Any? {
                        if (!isFinishing) {
                            ProgressDialogUtils.dismissProgressDialog()
                        }

                        // The block's value is Unit, and the returns inside it leave onResult
                        // directly, so the elvis branch below runs only for a null result.
                        result?.run {
                            if (isOk) {
                                // A response marked OK whose message still contains "Password is
                                // wrong" is handled as a failure. The listener goes to
                                // RESET_PASSWORD in manual mode and to PIN_CODE otherwise.
                                if (message != null && message.contains("Password is wrong")) {
                                    val positiveOnClickListener = DialogInterface.OnClickListener { _, _ ->
                                        if (isPasswordManuallyMode()) {
                                            show(RegistrationStep.RESET_PASSWORD)
                                        } else {
                                            show(RegistrationStep.PIN_CODE)
                                        }
                                    }
                                    AlertDialogHelper.showTwoButtonDialog(
                                            this@RegistrationActivity,
                                            R.string.invalid_passweord,
                                            R.string.password_not_correct_invalid,
                                            R.string.button_try_again,
                                            R.string.forgot_pass_btn,
                                            null,
                                            positiveOnClickListener,
                                            false)

                                    return null
                                }

                                // The access token is saved under the identity password key.
                                // registerLogin and saveInfoAndStartEngine read it back from there
                                // when stored identity passwords are in use.
                                val signInResponse = body as SignInResponse
                                ZangiEngine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signInResponse.accessToken)
                                ZangiEngine.getInstance().configurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", signInResponse.number)
                                // For an email sign-in the phone number comes from the server
                                // response.
                                if (!TextUtils.isEmpty(getUserEmail())) {
                                    setUserNumber(signInResponse.number)
                                }
                                // A null or empty list leaves the previously held list unchanged.
                                signInResponse.virtualNetworkList?.let {
                                    if (signInResponse.virtualNetworkList.isNotEmpty()) {
                                        virtualNetworkList = signInResponse.virtualNetworkList
                                    }
                                }
                                // Both checks run before branching, so both results are known.
                                val isContactPermOk = PermissionHelper.requestPermissions(this@RegistrationActivity, 1006, false, null)
                                val isStoragePermOk = PermissionHelper.requestPermissions(this@RegistrationActivity, 1007, false, null)
                                // Marks the password as generated, so ChatInfo.count becomes 1.
                                setIsGeneratedPassword(true)
                                // When both checks pass, it saves and goes straight home.
                                // Otherwise HTTP_REGISTRATION_OK saves without going home and then
                                // shows the first missing permission screen.
                                if (isContactPermOk && isStoragePermOk) {
                                    saveInfoAndStartEngine(true, false)
                                } else {
                                    show(RegistrationStep.HTTP_REGISTRATION_OK)
                                }
                            } else if (message == "User does not exist." || message == "Invalid ID or password." || message?.contains("Password is wrong") == true) {
                                val positiveOnClickListener = DialogInterface.OnClickListener { _, _ ->
                                    if (isPasswordManuallyMode()) {
                                        show(RegistrationStep.RESET_PASSWORD)
                                    } else {
                                        show(RegistrationStep.PIN_CODE)
                                    }
                                }
                                AlertDialogHelper.showTwoButtonDialog(
                                        this@RegistrationActivity,
                                        R.string.invalid_passweord,
                                        R.string.password_not_correct_invalid,
                                        R.string.button_try_again,
                                        R.string.forgot_pass_btn,
                                        null,
                                        positiveOnClickListener,
                                        false)
                            }
                        } ?: run {
                            AlertDialogHelper.showZangiMessageDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                        }
                        return null
                    }

                    @Override
                    override fun showProgress(): Any? {
                        var message = ""
                        try {
                            message = resources.getString(R.string.progress_text_set_verify)
                        } catch (e: IllegalStateException) {
                            Logger.error(TAG, e.message)
                        } catch (e: Resources.NotFoundException) {
                            Logger.error(TAG, e.message)
                        }
                        ProgressDialogUtils.showProgressDialog(this@RegistrationActivity, "", message, true)
                        return null
                    }

                })
    }

    /**
     * needShowHomeScreen finishes with SHOW_HOME_SCREEN after saving. showPermissionScreen routes
     * through permission, profile or finish steps instead. With both false, as
     * AUTO_PIN_SUCCESS_SCREEN passes them, it only saves the account.
     */
    private fun saveInfoAndStartEngine(needShowHomeScreen: Boolean, showPermissionScreen: Boolean) {
        if (null != regOkAsyncTask) {
            if (!regOkAsyncTask!!.isCancelled)
                regOkAsyncTask!!.cancel(false)
        }
        regOkAsyncTask = object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void): Void? {
                // ChatInfo carries the user ID as key, the email as value, the password as label
                // and the generated flag as count.
                val password = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
                val info = ChatInfo()
                info.key = getUserID()
                info.value = getUserEmail()
                info.label = if (AppConstants.useStoredIdentityPassword) password else getPassword()
                info.count = if (getIsGeneratedPassword()) 1 else 0
                // Runs on the executor thread and reads the activity's fields from that thread, so
                // they should be set before this task starts.
                AccountManager.logIn(info,
                        getUserNumber(),
                        getCountryCode(),
                        getCountryName(),
                        getCountryIso(),
                        isNewUser(),
                        password,
                        virtualNetworkList
                )
                return null
            }

            // Runs on the main thread, and only if the task was not cancelled.
            override fun onPostExecute(v: Void?) {
                super.onPostExecute(v)
                if (needShowHomeScreen) {
                    if (isFinishing) {
                        ProgressDialogUtils.dismissProgressDialog()
                    }
                    finishActivityWithResult(Activity.RESULT_OK, ActivityNavigation.SHOW_HOME_SCREEN)
                }
                // Checks run in a fixed order: contacts screen first, then storage, then the
                // profile screen when getting started is enabled, and finishing last.
                if (showPermissionScreen) {
                    val isContactPermissionOk = PermissionHelper.requestPermissions(this@RegistrationActivity, 1006, false, null)
                    val isStoragePermissionOk = PermissionHelper.requestPermissions(this@RegistrationActivity, 1007, false, null)

                    if (!isContactPermissionOk) {
                        show(RegistrationStep.CONTACTS_PERMISSION_SCREEN)
                    } else if (!isStoragePermissionOk) {
                        show(RegistrationStep.STORAGE_PERMISSION_SCREEN)

                    } else if (mIsGettingStartedEnable) {
                        show(RegistrationStep.ADD_PROFILE_SCREEN)
                    } else {
                        show(RegistrationStep.FINISH_ACTIVITY_WITH_RESULT)
                    }
                }
            }
        }
        // Runs on the application executor rather than AsyncTask's default serial executor.
        regOkAsyncTask!!.executeOnExecutor(MainApplication.getExecutor())
    }

    /**
     * Sends the current password to setPassword. Success goes to HTTP_REGISTRATION_OK, and every
     * failure, including a null result, shows the not-connected message.
     */
    private fun setPasswordV3() {
        getRegistrationService().setPassword(mPassword, object : ResultCallback {
            override fun onResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (!isFinishing) {
                        ProgressDialogUtils.dismissProgressDialog()
                    }
                    if (result.isOk) {
                        show(RegistrationStep.HTTP_REGISTRATION_OK)
                    } else {
                        AlertDialogHelper.showZangiMessageDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                    }
                } else {
                    // In the null case the dialog is dismissed even if the activity is finishing.
                    ProgressDialogUtils.dismissProgressDialog()
                    AlertDialogHelper.showZangiMessageDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                }
                return null
            }

            override fun showProgress(): Any? {
                var message = ""
                try {
                    message = resources.getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Logger.error(TAG, e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error(TAG, e.message)
                }
                ProgressDialogUtils.showProgressDialog(this@RegistrationActivity, "", message, true)
                return null
            }
        })
    }


    /**
     * Central dispatcher. Screen steps replace the container and push a back stack entry named
     * after the step, while action steps chain into further steps. For example, RESET_PASSWORD
     * with sign-in-with-password off leads to GENERATE_PASSWORD, which stores a new password and,
     * for a new user, to REGISTER_USER and registerLogin(false).
     */
    override fun show(stackEnum: RegistrationStep) {
        when (stackEnum) {
            RegistrationStep.GETTING_STARTED_SCREEN -> {
                val fragment = GettingStartedFragment()
                // Resets the launcher badge count to 0 when getting started is shown.
                ShortcutBadger.applyCount(this, 0)
                supportFragmentManager.beginTransaction()
                        .replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
            }
            RegistrationStep.ENTER_USER_ID -> {
                // Kept in a field so onBackPressed can switch this fragment between phone and
                // email.
                enterUserIDFragment = RegistrationFragment()
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.registration_fragment_container, enterUserIDFragment!!, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
            }
            RegistrationStep.ENTER_PASSWORD_SCREEN -> {
                val fragment = EnterPasswordScreen()
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
            }
            RegistrationStep.CREATE_PASSWORD_SCREEN -> {
                val fragment = CreatePasswordFragment()
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
            }
            // LOGIN_USER and REGISTER_USER both call registerLogin(false); only
            // CHECK_ID_AND_PASSWORD leads to RESET_PASSWORD after success.
            RegistrationStep.LOGIN_USER -> {
                registerLogin(false)
            }
            RegistrationStep.CHECK_ID_AND_PASSWORD -> {
                registerLogin(true)
            }
            RegistrationStep.REGISTER_USER -> {
                registerLogin(false)
            }
            RegistrationStep.RESET_PASSWORD -> {
                // Clears the saved registration object before a new password is set up.
                deleteKillAppData()
                val screenType = if (getSignInWithPassword() != null && getSignInWithPassword()!!)
                    RegistrationStep.CREATE_PASSWORD_SCREEN
                else
                    RegistrationStep.GENERATE_PASSWORD
                show(screenType)
            }
            RegistrationStep.CONFIRM_FORGOTTEN_PASSWORD -> {
                approveNumberForgotPassword()
            }
            RegistrationStep.GENERATE_PASSWORD -> {
                // The generated password is stored before the next step, so the register or pin
                // calls send it.
                setPassword(getRegistrationService().generateCharNumericPassword())
                val screen = if (isNewUser()) RegistrationStep.REGISTER_USER else RegistrationStep.PIN_CODE
                show(screen)
            }
            // Pushes the shared permission fragment for this step and saves the account at the
            // same time, without navigating after saving.
            RegistrationStep.AUTO_PIN_SUCCESS_SCREEN -> {
                val fragment = RegistrationPermissionFragment()
                fragment.arguments = getBundle(RegistrationStep.AUTO_PIN_SUCCESS_SCREEN)
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
                saveInfoAndStartEngine(false, false)
            }
            RegistrationStep.STORAGE_PERMISSION_SCREEN -> {
                val fragment = RegistrationPermissionFragment()
                fragment.arguments = getBundle(RegistrationStep.STORAGE_PERMISSION_SCREEN)
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
            }
            RegistrationStep.CONTACTS_PERMISSION_SCREEN -> {
                val fragment = RegistrationPermissionFragment()
                fragment.arguments = getBundle(RegistrationStep.CONTACTS_PERMISSION_SCREEN)
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
            }
            // Hides the toolbar and passes is_from_registration to the profile screen in its
            // arguments.
            RegistrationStep.ADD_PROFILE_SCREEN -> {
                val args = Bundle()
                args.putBoolean("is_from_registration", true)
                this.setToolbarVisibility(false)
                val fragment = ScreenMyAccount()
                fragment.arguments = args
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.registration_fragment_container, fragment, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
            }
            RegistrationStep.PIN_CODE -> {
                // Marks ENTER_PIN_FOR_EMAIL, so back from the pin screen returns to email entry.
                if (regCurrentScreenEnum == RegistrationScreenType.BACK_TO_EMAIL && getForgotBtnClickToBack()) {
                    regCurrentScreenEnum = RegistrationScreenType.ENTER_PIN_FOR_EMAIL
                }
                // A new fragment is created on each visit, and pinFragment keeps the latest one.
                pinFragment = EnterPinFragment()
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.registration_fragment_container, pinFragment!!, stackEnum.name)
                        .addToBackStack(stackEnum.name)
                        .commit()
            }
            RegistrationStep.HTTP_REGISTRATION_OK -> {
                // Clears the saved state, then saves the account and routes to permission or
                // finishing steps.
                deleteKillAppData()
                saveInfoAndStartEngine(false, true)
            }
            RegistrationStep.FINISH_ACTIVITY_WITH_RESULT -> {
                // finish only requests the end of the activity; the key upload below still runs in
                // this call.
                finishActivityWithResult(Activity.RESULT_OK, ActivityNavigation.SHOW_HOME_SCREEN)

                CryptManager.addKeysToServer()
            }
            RegistrationStep.SET_PASSWORD -> setPasswordV3()
            RegistrationStep.LOGIN_BY_PASSWORD -> loginByPassword()
        }
    }

    override fun setTitle(title: Int) {
        val actionBar = supportActionBar
        actionBar?.setTitle(title)
    }

    override fun setToolbarVisibility(isVisible: Boolean) {
        val actionBar = supportActionBar
        actionBar?.let {
            if (isVisible) {
                it.show()
            } else {
                it.hide()
            }
        }
    }

    /**
     * Starts the engine if it has not started yet and otherwise stops and restarts it. It then
     * returns activityNavigation in the result intent under the finish key, set on the parent
     * activity when one exists, and finishes. The !! on resultCode throws for null.
     */
    override fun finishActivityWithResult(resultCode: Int?, activityNavigation: ActivityNavigation?) {
        val notificationHelper = NotificationHelper.getInstance()
        if (notificationHelper != null && !notificationHelper.isEngineStarted) {
            Logger.debug(TAG, "Starts the engine from the splash screen")
            notificationHelper.startEngine()
        } else {
            NotificationHelper.getInstance().engine.stop()
            NotificationHelper.getInstance().engine.start()
        }

        val data = Intent()
        data.putExtra(RegistrationActivity.Companion.BUNDLE_REGISTRATION_FINISH_RESULT_KEY, activityNavigation)

        Logger.debug(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (parent == null))
        if (parent == null) {
            setResult(resultCode!!, data)
        } else {
            @SuppressLint("RestrictedApi")
            parent.setResult(resultCode!!, data)
        }
        finish()
    }

    /**
     * Calling getUserEmail here can also fill the email from the stored identity, which changes
     * which ID form is returned.
     */
    override fun getUserID(): String? {
        return if (getUserEmail().isEmpty()) getCountryCode() + getUserNumber() else getUserNumber()
    }

    override fun getUserNumber(): String? {
        return mUserNumber
    }

    override fun setUserNumber(number: String?) {
        mUserNumber = number
    }

    override fun getCountryCode(): String? {
        return mUserCountryCode
    }

    override fun setCountryCode(code: String?) {
        mUserCountryCode = code
    }

    override fun getCountryName(): String? {
        return mUserCountryName
    }

    override fun setCountryName(name: String?) {
        mUserCountryName = name
    }

    override fun getCountryIso(): String? {
        return mUserCountryIso
    }

    override fun setCountryIso(iso: String?) {
        mUserCountryIso = iso
    }

    override fun getUserEmail(): String {
        // Falls back to the stored identity email while the field is empty, except on the phone
        // screens, whose login has no email; once non-empty, the value is kept.
        val phone = regCurrentScreenEnum == RegistrationScreenType.PHONE || regCurrentScreenEnum == RegistrationScreenType.BACK_TO_PHONE
        if (TextUtils.isEmpty(mUserEmail) && !phone) {
            mUserEmail = UserAccount.getIdentityEmail()
        }

        return mUserEmail

    }

    override fun setUserEmail(useNumber: String?) {
        // Null is ignored, so the email can only be cleared by passing an empty string.
        if (useNumber != null) {
            mUserEmail = useNumber
        }
    }

    override fun getIsForgetPassword(): Boolean {
        return isForgetPassword
    }

    override fun setIsForgetPassword(isForgetPassword: Boolean) {
        this.isForgetPassword = isForgetPassword
    }

    override fun getPassword(): String? {
        return mPassword
    }

    override fun setPassword(password: String?) {
        mPassword = password
    }

    override fun getSignInWithPassword(): Boolean? {
        return mIsSignInWithPassword
    }

    override fun setSignInWithPassword(isSignInWithPassword: Boolean) {
        // When the AppConstants flag is set, the value stays true whatever is passed.
        mIsSignInWithPassword = isSignInWithPassword || AppConstants.alwaysSignInWithPassword
    }

    override fun isNewUser(): Boolean {
        return mIsNewUser
    }

    override fun setIsNewUser(value: Boolean?) {
        // The !! throws for null.
        mIsNewUser = value!!
    }

    /**
     * Returns false when there is no action bar.
     */
    override fun getToolbarVisibility(): Boolean = supportActionBar?.isShowing ?: false

    /**
     * Tests the DISPLAY_HOME_AS_UP bit and returns null when there is no action bar.
     */
    override fun getBackIconVisibility(): Boolean? =
        supportActionBar?.let { (it.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0 }

    /**
     * Null does nothing. With the back arrow the left inset uses one margin dimension and without
     * it another, so the title stays aligned either way.
     */
    override fun setBackIconVisibility(flag: Boolean?) {
        val actionBar = supportActionBar
        if (flag != null) {
            actionBar?.setDisplayHomeAsUpEnabled(flag)
            if (flag) {
                toolbar?.let {
                    val paddingLeft = mContext?.resources?.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge) ?: 0
                    it.setContentInsetsAbsolute(paddingLeft, 0)
                }
            } else {
                toolbar?.let {
                    val paddingLeft = mContext?.resources?.getDimensionPixelOffset(R.dimen.registartion_screen_margin_left) ?: 0
                    it.setContentInsetsAbsolute(paddingLeft, 0)
                }
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        // Only large and extra-large screens may rotate; all others are fixed to portrait.
        if (!this.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.registration_activity)
        // On API 21 and above the separate toolbar shadow view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val view = findViewById<View>(R.id.toolbar_shadow)
            view?.visibility = View.GONE
        }
        // Below API 19 the window resizes for the soft keyboard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val window = this.window
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar

        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setShowHideAnimationEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back))
        }
        getRegistrationService().start()

        var nextStep: RegistrationStep? = null
        if (intent != null) {
            // Is null when the extra is missing, which leads to the ENTER_USER_ID default.
            nextStep = intent.getSerializableExtra(BUNDLE_REGISTRATION_ENUM_KEY) as RegistrationStep?
            val isPasswordManuallyMode = intent.getBooleanExtra(BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false)
            // Manual mode fills the country code and number from the stored identity and turns
            // sign-in with password on, so RESET_PASSWORD leads to CREATE_PASSWORD_SCREEN.
            if (isPasswordManuallyMode) {
                val identityZipCode = AppUtils.getIdentityZipCode()
                val phoneNumber = NotificationHelper.getInstance().configurationService.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
                setCountryCode(identityZipCode)
                setUserNumber(phoneNumber)
                setSignInWithPassword(true)
            }
            setPasswordManuallyMode(isPasswordManuallyMode)
        }
        // Clearing the saved object here, before it is read below, keeps a RESET_PASSWORD launch
        // from being turned into PIN_CODE.
        if (nextStep == RegistrationStep.RESET_PASSWORD) {
            deleteKillAppData()
        }
        val nonNullNextStep = nextStep ?: RegistrationStep.ENTER_USER_ID
        val firstStep = if (mIsGettingStartedEnable) RegistrationStep.GETTING_STARTED_SCREEN else nonNullNextStep
        val appRegObject = NotificationHelper.getInstance().configurationService.getString("REGISTRATION_OBJACT", null)
        val step = if (!TextUtils.isEmpty(appRegObject) && appRegObject != "null") RegistrationStep.PIN_CODE else firstStep
        show(step)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the in-memory flag only; the persisted completed flag is not changed.
        mIsGettingStartedEnable = false
    }

    /**
     * Records the target screen type, then runs the back handling, which uses that type to switch
     * screens.
     */
    fun onEmailSignIn(screenType: RegistrationScreenType?) {
        if (screenType != null) {
            regCurrentScreenEnum = screenType
        }

        onBackPressed()
    }

    override fun getConfirmButton(): MenuItem? {
        return confirmMenuItem
    }

    override fun setConfirmButton(confirmItem: MenuItem) {
        this.confirmMenuItem = confirmItem
    }

    override fun getIsAutoPinSuccessful(): Boolean? {
        return mIsAutoPinSuccessful
    }

    override fun setIsAutoPinSuccessful(autoPinSuccessfulSuccessful: Boolean?) {
        if (autoPinSuccessfulSuccessful != null) {
            mIsAutoPinSuccessful = autoPinSuccessfulSuccessful
        }
    }

    /**
     * True when popping would still leave at least one screen.
     */
    override fun back(): Boolean {
        return supportFragmentManager.backStackEntryCount > 1
    }

    /**
     * Screen types handle email and phone switching before ordinary popping. EMAIL or PHONE pops
     * once when more than one entry exists, then shows the matching sub-screen; for PHONE it
     * recreates the fragment with the saved number if none is held. The BACK_TO types reset to
     * EMAIL or PHONE and, with a fragment held, pop, switch and call this method again.
     */
    override fun onBackPressed() {
        when (regCurrentScreenEnum) {
            RegistrationScreenType.EMAIL, RegistrationScreenType.PHONE -> {
                if (supportFragmentManager.backStackEntryCount > 1) {
                    super.onBackPressed()
                }
                if (regCurrentScreenEnum != RegistrationScreenType.EMAIL) {
                    regCurrentScreenEnum = RegistrationScreenType.PHONE
                    if (enterUserIDFragment == null) {
                        showEnterUserIDFragment(true, false, getRegistrationObjact()?.getPhoneNumber())
                    } else {
                        enterUserIDFragment?.setPhoneScreenPending(false)
                        enterUserIDFragment?.setEmailScreenPending(false)
                        enterUserIDFragment?.showPhoneScreen()
                    }
                } else {
                    enterUserIDFragment?.showEmailScreen()
                    regCurrentScreenEnum = RegistrationScreenType.EMAIL
                }
            }
            // Pops the pin screen and sets BACK_TO_EMAIL, so the next back returns to email entry.
            RegistrationScreenType.ENTER_PIN_FOR_EMAIL -> {
                super.onBackPressed()
                regCurrentScreenEnum = RegistrationScreenType.BACK_TO_EMAIL
                enterUserIDFragment?.showEmailScreen()
            }
            RegistrationScreenType.BACK_TO_EMAIL -> {
                regCurrentScreenEnum = RegistrationScreenType.EMAIL
                if (enterUserIDFragment == null) {
                    showEnterUserIDFragment(false, true, getRegistrationObjact()?.getEmail())
                } else {
                    super.onBackPressed()
                    enterUserIDFragment?.setPhoneScreenPending(false)
                    enterUserIDFragment?.setEmailScreenPending(false)
                    enterUserIDFragment?.showEmailScreen()
                    // The screen type is now EMAIL, so this call runs the EMAIL branch: it pops
                    // once more when more than one entry remains.
                    onBackPressed()
                }
            }
            RegistrationScreenType.BACK_TO_PHONE -> {
                regCurrentScreenEnum = RegistrationScreenType.PHONE
                if (enterUserIDFragment == null) {
                    showEnterUserIDFragment(true, false, getRegistrationObjact()?.getPhoneNumber())
                } else {
                    super.onBackPressed()
                    enterUserIDFragment?.setPhoneScreenPending(false)
                    enterUserIDFragment?.setEmailScreenPending(false)
                    regCurrentScreenEnum = RegistrationScreenType.PHONE
                    enterUserIDFragment?.showPhoneScreen()
                    // The screen type is now PHONE, so this call runs the PHONE branch and pops
                    // again when more than one entry remains.
                    onBackPressed()
                }
            }
            else -> if (!back()) {
                // On the last entry, manual mode closes the activity; otherwise the app goes to
                // the background and the activity is left open.
                if (isPasswordManuallyMode()) {
                    finish()
                } else {
                    AbstractZangiActivity.goToBackground()
                }
            } else {
                if (supportFragmentManager.backStackEntryCount > 2) {
                    val fragment: Fragment? = supportFragmentManager.findFragmentByTag("PIN_CODE")
                    // A hidden pin code screen in the back stack sends the app to the background
                    if (fragment != null && !fragment.isVisible) {
                        AbstractZangiActivity.goToBackground()
                    } else {
                        super.onBackPressed()
                    }
                } else {
                    super.onBackPressed()
                }
            }
        }

        // Runs on every back press, including each call made from inside this method, so a later
        // launch does not resume at PIN_CODE.
        deleteKillAppData()
    }

    /**
     * Pushes a fresh ID fragment under the ENTER_USER_ID name, with its pending screen flags and a
     * prefilled ID, for example from the saved registration object.
     */
    private fun showEnterUserIDFragment(phoneScreenPending: Boolean, emailScreenPending: Boolean, prefilledUserId: String?) {
        enterUserIDFragment = RegistrationFragment()
        enterUserIDFragment?.setPhoneScreenPending(phoneScreenPending)
        enterUserIDFragment?.setEmailScreenPending(emailScreenPending)
        enterUserIDFragment?.setPrefilledUserId(prefilledUserId)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.registration_fragment_container, enterUserIDFragment!!, RegistrationStep.ENTER_USER_ID.name)
                .addToBackStack(RegistrationStep.ENTER_USER_ID.name)
                .commit()
    }

    override fun setIsGeneratedPassword(isGeneratedPassword: Boolean) {
        mIsGeneratedPassword = isGeneratedPassword
    }

    fun getIsGeneratedPassword(): Boolean {
        return mIsGeneratedPassword
    }

    /**
     * Pops down to the named entry and keeps it, because the flags are 0. popBackStack is queued,
     * so the count returned is read before that pop takes effect.
     */
    override fun goBackTo(stackEnum: RegistrationStep): Boolean {
        supportFragmentManager.popBackStack(stackEnum.name, 0)
        return supportFragmentManager.backStackEntryCount > 1
    }

    fun getRegCurrentScreenEnum(): RegistrationScreenType {
        return regCurrentScreenEnum
    }

    fun setRegCurrentScreenEnum(currentScreenEnum: RegistrationScreenType?) {
        // Null is ignored and the current screen type is kept.
        if (currentScreenEnum != null) {
            regCurrentScreenEnum = currentScreenEnum
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's home arrow uses the same back handling as the back key, and the
            // superclass result is still returned.
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns the stored language code. The value "default" maps to the device language when it
     * appears in the language_cod array, and to "en" otherwise; for example, a device language
     * missing from the array gives "en".
     */
    fun getCurrentLanguage(): String {
        val language = configurationService.getString(AppConstants.languageCodeKey, "default")
        val list = ArrayList(Arrays.asList(*resources.getStringArray(R.array.language_cod)))
        if (language!!.equals("default")) {
            return if (list.contains(Locale.getDefault().language)) Locale.getDefault().getLanguage() else "en"
        }
        return language
    }

    override fun getVirtualNetworkList(): List<VirtualNetwork>? {
        return virtualNetworkList
    }

    override fun setVirtualNetworkList(virtualNetworkList: List<VirtualNetwork>?) {
        this.virtualNetworkList = virtualNetworkList
    }

    /**
     * Intent keys for the starting step and manual mode, the result key for the navigation target,
     * and a request code for callers.
     */
    companion object {
        const val HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE = 4854
        const val BUNDLE_REGISTRATION_ENUM_KEY = "BUNDLE_REGISTRATION_ENUM_KEY"
        const val BUNDLE_REGISTRATION_FINISH_RESULT_KEY = "BUNDLE_REGISTRATION_FINISH_RESULT_KEY"
        const val BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE = "BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE"
    }

    /**
     * Masks the screen size bits of screenLayout. The values 4 and 3 match
     * Configuration.SCREENLAYOUT_SIZE_XLARGE and SCREENLAYOUT_SIZE_LARGE, so a normal size, which
     * is 2, returns false and the screen is locked to portrait.
     */
    fun isTablet(context: Context): Boolean {
        val xlarge = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == 4
        val large = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == 3
        return xlarge || large
    }
}
