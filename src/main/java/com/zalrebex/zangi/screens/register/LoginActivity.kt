/*
 * Runs the sign-in and registration flow as a single activity that swaps fragments in one
 * container, driven by ScreenEnum values passed to showScreen. The fragments it creates get this
 * activity as their callback target. Through RegistrationCallbacks they hand back the user's
 * region, country, number, e-mail, profile, registration object and the Email or Phone mode, and
 * they ask for the next screen. loginByPassword sends those fields to the contacts store and, on
 * success, stores the returned token and starts RegistrationOkAsync. That task calls
 * AccountManager.logIn off the main thread and then picks the permission, profile or finish
 * screen. The flow ends in finishActivityWithResult, which starts or restarts the engine and
 * returns a SHOW_HOME_SCREEN result.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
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
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.chatinfo.ChatInfo
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.managers.AccountManager
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.google.gson.Gson
import me.leolin.shortcutbadger.ShortcutBadger
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.UUID

/**
 * The activity acts as the listener, navigator, presenter and flow controller for each fragment it
 * builds. The fields below hold the shared user state, which later steps such as the PIN screen,
 * password login and the background login read.
 */
class LoginActivity : AppModeNotifierActivity(), RegistrationCallbacks {

    private val TAG = "LoginActivity"
    /**
     * Replaced with a new fragment every time SIGNIN is shown; the reference is only used to pass
     * arguments and commit it.
     */
    private var signInScreen: SignInFragment? = null
    /**
     * One fragment instance serves both Email and Phone modes. It is created on first use and only
     * its arguments change, and onBackPressed clears its input when two back-stack entries remain.
     */
    private var enterEmailScreen: EnterEmailFragment? = null
    /**
     * Set through setRegistrationObject and handed to the PIN fragment exactly once; goToPinScreen
     * and the PASSWORD screen both reset it to null.
     */
    private var registrationObj: RegistrationObject? = null
    /**
     * Only the latest task is kept; saveInfoAndStartEngine cancels any earlier one before starting
     * a new one.
     */
    private var regOkAsyncTask: AsyncTask<Void, Void, Void>? = null
    private var profile: Profile? = null
    /**
     * Filled by setVirtualNetworkList or by a non-empty list in the sign-in response, then passed
     * to AccountManager.logIn.
     */
    private var virtualNetworkList: List<VirtualNetwork>? = null

    /**
     * Evaluated once when the activity is constructed: true only when the feature constant is on
     * and the stored GETTING_STARTED_IS_ENDED flag is still false. gettingStartedEnded writes that
     * flag but does not change this value for the current instance.
     */
    val mIsGettingStartedEnable: Boolean = if (AppConstants.IS_GETTING_STARTED_AVAILABLE) {
        !NotificationHelper.getInstance().getSettingsStore().getBoolean("GETTING_STARTED_IS_ENDED", false)
    } else {
        false
    }

    /**
     * These strings default to empty. userEmail being empty is what switches userID between
     * country code plus number and the number alone.
     */
    private var regionCode = ""
    private var countryCode = ""
    private var countryName = ""
    private var userNumber = ""
    private var userEmail = ""
    private var password = ""
    /**
     * Passed to AccountManager.logIn as the new-user flag; nothing in this class reassigns it.
     */
    private var isNewUser = true
    /**
     * Records the mode the user picked, Email by default. Its ordinal goes to the PIN and password
     * fragments, and the FIND_CONTACT branch checks it.
     */
    private var screenEnum = ScreenEnum.Email

    // Phone based users are identified by the full number, e-mail users by the stored number only
    private val userID: String
        get() = if (userEmail.isEmpty()) countryCode + userNumber else userNumber

    /**
     * Clears the persisted registration object and timer so that onCreate, which checks
     * REGISTRATION_OBJACT, no longer resumes an interrupted PIN step.
     */
    private fun deleteKillAppData() {
        NotificationHelper.getInstance().getSettingsStore().putString("REGISTRATION_OBJACT", null, true)
        NotificationHelper.getInstance().getSettingsStore().putString("KILL_TIMER_TIME", null, true)
    }

    /**
     * Starts the engine if it is not running; otherwise it stops and restarts its startable. It
     * then puts the navigation target in the result intent and sets the result on the parent
     * activity when this one is embedded, or on itself when not, before finishing. Every caller in
     * this class passes -1, which equals Activity.RESULT_OK.
     */
    private fun finishActivityWithResult(resultCode: Int?, activityNavigation: com.zalrebex.zangi.actions.ActivityNavigation) {
        val engine = NotificationHelper.getInstance()
        if (engine != null && !engine.isEngineStarted) {
            Logger.debug(TAG, "Starts the engine from the splash screen")
            engine.startEngine()
        } else {
            NotificationHelper.getInstance().startable.stop()
            NotificationHelper.getInstance().startable.start()
        }
        val data = android.content.Intent()
        data.putExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY", activityNavigation)
        Logger.debug(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (parent == null))
        if (parent == null) {
            setResult(resultCode!!, data)
        } else {
            parent.setResult(resultCode!!, data)
        }
        finish()
    }

    /**
     * The PIN fragment takes ownership of the registration object, and the field is cleared so
     * that a later PIN screen does not reuse it. It also receives the current user fields and the
     * mode ordinal, for example 1 when screenEnum is Phone.
     */
    private fun goToPinScreen() {
        val enterPinFragment = EnterPinFragment3()
        enterPinFragment.setRegistrationObject(this.registrationObj)
        this.registrationObj = null
        val screenEnumInt = this.screenEnum.ordinal
        val args = Bundle()
        args.putInt("SCREENENUM", screenEnumInt)
        args.putString("regionCode", this.regionCode)
        args.putString("countryCode", this.countryCode)
        args.putString("countryName", this.countryName)
        args.putString("userNumber", this.userNumber)
        args.putString("userEmail", this.userEmail)
        enterPinFragment.arguments = args
        enterPinFragment.setListener(this)
        replaceFragment(enterPinFragment, ScreenEnum.PIN.name)
    }

    /**
     * Masked screenLayout values 4 and 3 are SCREENLAYOUT_SIZE_XLARGE and SCREENLAYOUT_SIZE_LARGE;
     * onCreate locks only other sizes to portrait.
     */
    private fun isTablet(context: Context): Boolean {
        val xlarge = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == 4
        val large = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == 3
        return xlarge || large
    }

    /**
     * Each transition replaces the container and pushes a back-stack entry named with the same
     * tag, which lets popBackStack(tag, 1) find it. commitAllowingStateLoss allows transitions
     * fired from async callbacks after the state has been saved.
     */
    private fun replaceFragment(fragment: Fragment, tag: String) {
        supportFragmentManager?.let { fm ->
            fm.beginTransaction()?.apply {
                replace(R.id.fragment_container, fragment, tag)
                addToBackStack(tag)
                commitAllowingStateLoss()
            }
        }
    }


    /**
     * cancel(false) does not interrupt a doInBackground that is already running, but AsyncTask
     * then calls onCancelled instead of onPostExecute, so only the newest task navigates.
     */
    private fun saveInfoAndStartEngine(shouldFinish: Boolean, checkPermissions: Boolean) {
        if (regOkAsyncTask != null) {
            if (regOkAsyncTask?.isCancelled!!.not()) {
                regOkAsyncTask?.cancel(false)
            }
        }

        // Login with both permissions granted passes (true, false) and finishes directly; every
        // other path passes (false, true) so that onPostExecute walks the permission screens.
        regOkAsyncTask = RegistrationOkAsync(this, shouldFinish, checkPermissions)
        regOkAsyncTask?.executeOnExecutor(MainApplication.getExecutor())
    }

    /**
     * When the e-mail or number screen is the only entry, it is removed and the sign-in screen is
     * shown instead of leaving an empty container; otherwise back works normally.
     */
    override fun backFromEmailOrNumberScreen() {
        if (supportFragmentManager !== null && supportFragmentManager!!.getBackStackEntryCount() === 1) {
            // flag 1 pops the back stack inclusively
            supportFragmentManager!!.popBackStack(
                EnterEmailFragment.getTag(),
                1
            )
            showScreen(ScreenEnum.SIGNIN)
        } else {
            onBackPressed()
        }
    }

    /**
     * Same rule for the PIN screen, except it returns to the Email or Phone variant of the entry
     * screen depending on the argument.
     */
    override fun backFromPinScreen(screenEnum: ScreenEnum) {
        if (supportFragmentManager !== null && supportFragmentManager!!.getBackStackEntryCount() === 1) {
            supportFragmentManager!!.popBackStack(
                ScreenEnum.PIN.name,
                1
            )
            if (screenEnum == ScreenEnum.Email) {
                showScreen(ScreenEnum.Email)
            } else {
                showScreen(ScreenEnum.Phone)
            }
        } else {
            onBackPressed()
        }
    }

    /**
     * With four entries, the PIN entry is popped and then a regular back follows. With a single
     * entry, PIN is replaced by the Email or Phone screen, as in backFromPinScreen.
     */
    override fun changeNumberOrEmailInFromPinScreen(screenEnum: ScreenEnum) {
        if (supportFragmentManager !== null && supportFragmentManager!!.getBackStackEntryCount() === 4) {
            supportFragmentManager!!.popBackStack(
                ScreenEnum.PIN.name,
                1
            )
            onBackPressed()
        } else if (supportFragmentManager !== null && supportFragmentManager!!.getBackStackEntryCount() === 1) {
            supportFragmentManager!!.popBackStack(
                ScreenEnum.PIN.name,
                1
            )
            if (screenEnum == ScreenEnum.Email) {
                showScreen(ScreenEnum.Email)
            } else {
                showScreen(ScreenEnum.Phone)
            }
        } else {
            onBackPressed()
        }
    }

    override fun deleteData() {
        deleteKillAppData()
    }

    /**
     * Persisted kill data is cleared before the new object is held in memory, so only the
     * in-memory copy reaches goToPinScreen.
     */
    override fun setRegistrationObject(registrationObj: RegistrationObject?) {
        deleteKillAppData()
        this.registrationObj = registrationObj
    }

    override fun setUserData(
        regionCode: String,
        countryCode: String,
        countryName: String,
        userNumber: String,
        userEmail: String
    ) {
        this.regionCode = regionCode
        this.countryCode = countryCode
        this.countryName = countryName
        this.userNumber = userNumber
        this.userEmail = userEmail
    }

    /**
     * Google sign-in fills only number, e-mail and profile; region and country keep their earlier
     * values. The profile is later consumed by ADD_PROFILE.
     */
    override fun setUserDataWithGoogleSignIn(profile: Profile?, userNumber: String, userEmail: String) {
        this.userNumber = userNumber
        this.userEmail = userEmail
        this.profile = profile
    }

    override fun setVirtualNetworkList(virtualNetworkList: ArrayList<VirtualNetwork>?) {
        this.virtualNetworkList = virtualNetworkList
    }

    /**
     * The PIN screen gets whatever registrationObj holds at this point; showing PASSWORD set it to
     * null, so it stays null unless setRegistrationObject ran in between.
     */
    fun forgotButtonClickInPasswordScreen() {
        deleteKillAppData()
        goToPinScreen()
    }

    override fun setEnum(enum: ScreenEnum) {
        this.screenEnum = enum
    }

    /**
     * Ignored once the activity is finishing. Otherwise it persists the ended flag and then leaves
     * with the home-screen result.
     */
    fun gettingStartedEnded() {
        if (supportFragmentManager == null || isFinishing) {
            return
        }
        NotificationHelper.getInstance().getSettingsStore().setBooleanWithFlag("GETTING_STARTED_IS_ENDED", true, true);
        showScreen(ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
    }

    fun goToInviteContactsScreen(deepLink: String) {
        val inviteContactsScreen = InviteContactsFragment()
        val args = Bundle()
        args.putString("deepLink", deepLink);
        inviteContactsScreen.arguments = args
        replaceFragment(inviteContactsScreen, ScreenEnum.INVITE_CONTACT.name)
    }

    /**
     * Central dispatcher for every transition. Screens without a branch, such as INVITE_CONTACT,
     * do nothing here.
     */
    override fun showScreen(enum: ScreenEnum) {
        when (enum) {
            ScreenEnum.Email -> {
                if (enterEmailScreen == null) {
                    enterEmailScreen = EnterEmailFragment()
                    enterEmailScreen?.setFlowController(this)
                }
                val args = Bundle()
                // 0 and 1 match the ordinals of Email and Phone, so the shared fragment can tell
                // which mode to show.
                args.putInt("SCREENENUM", 0)
                enterEmailScreen?.arguments = args
                replaceFragment(enterEmailScreen!!, EnterEmailFragment.getTag());
            }
            ScreenEnum.Phone -> {
                if (enterEmailScreen == null) {
                    enterEmailScreen = EnterEmailFragment()
                    enterEmailScreen?.setFlowController(this)
                }
                val args = Bundle()
                args.putInt("SCREENENUM", 1)
                enterEmailScreen?.arguments = args
                replaceFragment(enterEmailScreen!!, EnterEmailFragment.getTag());
            }
            ScreenEnum.CONTACTS_PERMISSION -> {
                val fragment = RegistrationPermissionFragment()
                fragment.setPresenter(this)
                val bundle = Bundle()
                // The serialized enum tells the shared permission fragment which permission it is
                // asking for.
                bundle.putSerializable("reg_permisison_id", ScreenEnum.CONTACTS_PERMISSION)
                fragment.arguments = bundle
                replaceFragment(fragment, RegistrationPermissionFragment.tag)
            }
            ScreenEnum.STORAGE_PERMISSION -> {
                val fragment = RegistrationPermissionFragment()
                fragment.setPresenter(this)
                val bundle = Bundle()
                bundle.putSerializable("reg_permisison_id", ScreenEnum.STORAGE_PERMISSION)
                fragment.arguments = bundle
                replaceFragment(fragment, RegistrationPermissionFragment.tag)
            }
            // When a Google profile is present, its image is cleared before storeProfile and its
            // key is set to userNumber. A non-empty original image then goes to
            // updateProfileNames; without one, updateRecord gets the names and the now-empty
            // image. The my-account screen always opens in registration mode.
            ScreenEnum.ADD_PROFILE -> {
                if (profile != null) {
                    val profileImage = profile?.img
                    profile?.img = ""
                    profile?.key = userNumber
                    ZangiEngine.getInstance().zangiProfileService.storeProfile(profile)
                    if (!profileImage.isNullOrEmpty()) {
                        ZangiEngine.getInstance().zangiProfileService.updateProfileNames(profile, userNumber, profileImage)
                    } else {
                        ZangiEngine.getInstance().zangiProfileService.updateRecord(
                            profile?.firstName,
                            profile?.lastName,
                            profile?.img,
                            false
                        )
                    }
                }

                val bundle = Bundle()
                bundle.putBoolean("is_from_registration", true)
                val screenMyAccount = ScreenMyAccount()
                screenMyAccount.arguments = bundle
                replaceFragment(screenMyAccount, "screenMyAccount")
            }
            // Passes (false, true): after the background login, onPostExecute chooses between the
            // permission, profile and finish screens.
            ScreenEnum.REGISTER_OK -> {
                deleteKillAppData()
                saveInfoAndStartEngine(false, true)
            }
            ScreenEnum.FINISH_ACTIVITY_WITH_RESULT -> {
                // The result is set and finish() requested before the key upload is started.
                finishActivityWithResult(-1, com.zalrebex.zangi.actions.ActivityNavigation.SHOW_HOME_SCREEN)
                CryptManager.addKeysToServer()
            }
            ScreenEnum.PASSWORD -> {
                // Drops any pending registration object, so a later forgot-password PIN screen
                // starts without one.
                registrationObj = null
                val enterPasswordFragment = EnterPasswordScreen()
                enterPasswordFragment.setListener(this)

                val screenEnumInt = screenEnum.ordinal
                val args = Bundle()
                args.putInt("SCREENENUM", screenEnumInt)
                enterPasswordFragment.arguments = args
                replaceFragment(enterPasswordFragment, EnterPasswordScreen.TAG)
            }
            ScreenEnum.SIGNIN -> {
                // Built fresh each time and passed the current region code, which may still be
                // empty.
                signInScreen = SignInFragment()
                signInScreen?.setNavigator(this)
                val args = Bundle()
                args.putString("regionCode", this.regionCode)
                signInScreen?.arguments = args
                replaceFragment(signInScreen!!, SignInFragment.getTag())
            }
            ScreenEnum.GETTING_STARTED -> {
                val gettingStartedScreen = GettingStartedFragment()
                gettingStartedScreen.setRegistrationCallbacks(this)
                // Resets the launcher badge count to 0 before the getting-started screen appears.
                ShortcutBadger.applyCount(this, 0)
                replaceFragment(gettingStartedScreen, ScreenEnum.GETTING_STARTED.name)
            }
            ScreenEnum.PIN -> goToPinScreen()
            // E-mail users see the find-contact screen. Phone users go to getting started when it
            // is enabled and otherwise finish straight to home, for example Phone with the feature
            // off leads to finishActivityWithResult.
            ScreenEnum.FIND_CONTACT -> {
                if (screenEnum == ScreenEnum.Email) {
                    val findContactScreen = FindContactScreen()
                    findContactScreen.setListener(this)
                    replaceFragment(findContactScreen, ScreenEnum.FIND_CONTACT.name)
                } else if (mIsGettingStartedEnable) {
                    showScreen(ScreenEnum.GETTING_STARTED)
                } else {
                    finishActivityWithResult(-1, com.zalrebex.zangi.actions.ActivityNavigation.SHOW_HOME_SCREEN)
                    CryptManager.addKeysToServer()
                }
            }
            else -> {
            }
        }
    }


    /**
     * Stores the password for the later background login, gathers device, OS, endpoint and
     * language details, and sends them with userID and userEmail to loginUserByPassword. The
     * callback below handles the progress dialog and the outcome.
     */
    fun loginByPassword(password: String) {
        this.password = password

        var phoneUDID: String? = configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)

        // Generated only on the first login and persisted, so later logins send the same
        // identifier.
        if (phoneUDID == null) {
            phoneUDID = UUID.randomUUID().toString()
            configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", phoneUDID, true)
        }
        val deviceInfo = Build.MANUFACTURER + " " + Build.DEVICE
        val sdkVersion = Build.VERSION.RELEASE
        val url = ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal)

        // The "en" default survives when no language is available or UTF-8 encoding throws.
        var language = "en"
        try {
            language = URLEncoder.encode(enterEmailScreen?.currentLanguage ?: language, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Logger.error(TAG, e.toString())
        }

        // Read with an empty default and passed through unchanged.
        val cc = ZangiEngine.getInstance().settingsStore.getString(PrefKeys.DEFAULT_KEY, "")
        BaseZangiFragment.getContactsStore().loginUserByPassword(
            userID,
            userEmail,
            password,
            phoneUDID,
            deviceInfo,
            sdkVersion,
            "2.3.6",
            url,
            language,
            "2",
            cc,
            object : ResultCallback {
                // Shows a progress dialog before the request. If the string lookup throws, the
                // dialog is still shown with empty text.
                override fun onStart(): Any? {
                    val progressText = try {
                        resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error(TAG, e.message)
                        ""
                    } catch (e: Resources.NotFoundException) {
                        Logger.error(TAG, e.message)
                        ""
                    }
                    ProgressDialogUtils.showProgressDialog(this@LoginActivity, "", progressText, true)
                    return null
                }

                // The dialog is dismissed only while the activity is alive. A null result means no
                // server response and shows a connection error. An OK result whose message
                // contains "Password is wrong" is still handled as a failure: the dialog's
                // listener opens the PIN screen for password recovery.
                override fun onResult(result: ServiceResult<*>?): Any? {
                    if (!isFinishing) {
                        ProgressDialogUtils.dismissProgressDialog()
                    }
                    if (result != null) {
                        val serviceResult: ServiceResult<*> = result
                        if (serviceResult.isOk) {
                            if (serviceResult.message != null && serviceResult.message.contains("Password is wrong")) {
                                val positiveItemListener = DialogInterface.OnClickListener { _, _ -> goToPinScreen() }
                                AlertDialogHelper.showTwoButtonDialog(this@LoginActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, positiveItemListener, false)
                                return null
                            }

                            // The access token and server-side number are persisted under identity
                            // keys; RegistrationOkAsync later reads the token back as the password
                            // argument to logIn.
                            val body = serviceResult.body as SignInResponse
                            ZangiEngine.getInstance().settingsStore.setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", body.accessToken)
                            ZangiEngine.getInstance().settingsStore.setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", body.number)
                            // For e-mail users the number from the server replaces userNumber, or
                            // an empty string if it is null, and userID follows it. For example,
                            // with a non-empty e-mail and body.number "123", userID becomes "123".
                            if (!TextUtils.isEmpty(userEmail)) {
                                userNumber = if (body.number != null) body.number else ""
                            }
                            // Only a non-empty list replaces one already supplied through
                            // setVirtualNetworkList.
                            if (body.virtualNetworkList != null && !body.virtualNetworkList.isNullOrEmpty()) {
                                virtualNetworkList = body.virtualNetworkList
                            }

                            // 1006: contacts permission, 1007: storage permission
                            val isContactsPermitted: Boolean
                            val isStoragePermitted: Boolean
                            // Both permissions are checked here. Only when both report true does
                            // the flow skip the permission screens and finish once the background
                            // login completes.
                            isContactsPermitted = PermissionHelper.requestPermissions(this@LoginActivity, 1006, false, null)
                            isStoragePermitted = PermissionHelper.requestPermissions(this@LoginActivity, 1007, false, null)

                            if (isContactsPermitted && isStoragePermitted) {
                                saveInfoAndStartEngine(true, false)
                            } else {
                                saveInfoAndStartEngine(false, true)
                            }
                        } else if (serviceResult.message == "User does not exist." || serviceResult.message == "Invalid ID or password." || serviceResult.message != null && serviceResult.message.contains("Password is wrong")) {
                            val positiveItemListener = DialogInterface.OnClickListener { _, _ -> goToPinScreen() }
                            AlertDialogHelper.showTwoButtonDialog(this@LoginActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, positiveItemListener, false)
                        }
                    } else {
                        AlertDialogHelper.showZangiMessageDialog(this@LoginActivity, R.string.not_connected_server_error, true)
                    }
                    return null
                }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code falls through with only the base handling.
        if (requestCode == 1041) {
            showScreen(ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
        }
    }

    /**
     * With one entry left, back moves the app to the background instead of emptying the container.
     * With two, the e-mail input is cleared before the normal pop.
     */
    override fun onBackPressed() {
        if (supportFragmentManager !== null && supportFragmentManager!!.getBackStackEntryCount() == 1) {
            AbstractZangiActivity.goToBackground()
        } else {
            if (supportFragmentManager !== null && supportFragmentManager!!.getBackStackEntryCount() == 2 ){
                enterEmailScreen?.clearInput()
            }
            super.onBackPressed()
        }
    }

    /**
     * Routes the first screen: auto-login opens ADD_PROFILE with the stored number and identity
     * zip code. A persisted registration object resumes the PIN step. Anything else starts at
     * SIGNIN.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.info("LoginActivity", "LoginActivity ONCREATE")
        val isTablet = isTablet(this)
        if (!isTablet) {
            // Only phones are locked to portrait; large and extra-large layouts keep the default
            // orientation.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(LoginActivityView(this))
        val isAutoLogin = AccountManager.isAutoLogin()

        if (isAutoLogin) {
            val cc = AppUtils.getIdentityZipCode()

            this.userNumber = NotificationHelper.getInstance().getSettingsStore().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
            this.countryCode = cc

            val screenEnum = ScreenEnum.ADD_PROFILE
            showScreen(screenEnum)
        } else {
            val registrationOb = NotificationHelper.getInstance().getSettingsStore().getString("REGISTRATION_OBJACT", null)
            // A stored registration object means a PIN step was interrupted. A missing or empty
            // phoneNumber selects Email mode, otherwise Phone.
            if (registrationOb != null && !registrationOb.isEmpty()) {
                // The persisted JSON is read back to find out which mode the interrupted PIN step
                // used.
                val regObj = Gson().fromJson(registrationOb, RegistrationObject::class.java)
                if (regObj.phoneNumber.isNullOrEmpty()){
                    screenEnum = ScreenEnum.Email
                } else {
                    screenEnum = ScreenEnum.Phone
                }
                showScreen(ScreenEnum.PIN)
            } else {
                val screenEnum = ScreenEnum.SIGNIN
                showScreen(screenEnum)
            }
        }
    }


    /**
     * Only logs; the current screen and state are left as they are.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.info("LoginActivity", "LoginActivity onNewIntent")
    }

    /**
     * Back with a single entry is routed to the matching callback for the e-mail or PIN screen,
     * and returns false for other fragments. With more entries, back is consumed only while the
     * my-account screen is present. Other keys go to the base class.
     */
    override fun processKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (supportFragmentManager !== null && supportFragmentManager!!.getBackStackEntryCount() == 1) {
                val email = supportFragmentManager!!.findFragmentByTag(EnterEmailFragment.getTag())
                if (email != null) {
                    backFromEmailOrNumberScreen()
                    return true
                }
                val pin = supportFragmentManager!!.findFragmentByTag(ScreenEnum.PIN.name)
                if (pin != null) {
                    backFromPinScreen(screenEnum)
                    return true
                }
                return false
            } else {
                val myAccountFragment = supportFragmentManager?.findFragmentByTag("screenMyAccount")
                return if (myAccountFragment != null) {
                    true
                } else {
                    false
                }
            }
        }
        return super.processKeyDown(keyCode, event)
    }

    /**
     * Email and Phone must stay first, because their ordinals 0 and 1 are written into SCREENENUM
     * arguments.
     */
    enum class ScreenEnum {
        Email,
        Phone,
        PASSWORD,
        CONTACTS_PERMISSION,
        STORAGE_PERMISSION,
        ADD_PROFILE,
        REGISTER_OK,
        FINISH_ACTIVITY_WITH_RESULT,
        PIN,
        GETTING_STARTED,
        SIGNIN,
        FIND_CONTACT,
        INVITE_CONTACT
    }

    /**
     * Holds the activity through a WeakReference, so a destroyed activity can be collected. Every
     * field is read through get(), which yields null once it is gone.
     */
    class RegistrationOkAsync() : AsyncTask<Void, Void, Void>() {

        private var activityRef: WeakReference<LoginActivity>? = null
        private var shouldFinish: Boolean = false
        private var checkPermissions: Boolean = false

        constructor(activity: LoginActivity, shouldFinish: Boolean, checkPermissions: Boolean) : this() {
            activityRef = WeakReference(activity)
            this.shouldFinish = shouldFinish
            this.checkPermissions = checkPermissions
        }

        /**
         * Builds a ChatInfo from userID, e-mail and the typed password, and calls
         * AccountManager.logIn with the stored token as the password argument. count is 1 when the
         * typed password is non-empty and 0 otherwise; a Google or auto-login with an empty
         * password gives 0.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            val password = ZangiEngine.getInstance().settingsStore.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")

            val rServerUser = ChatInfo()
            rServerUser.key = activityRef?.get()?.userID
            rServerUser.value = activityRef?.get()?.userEmail
            rServerUser.label = activityRef?.get()?.password
            rServerUser.count = if (activityRef?.get()?.password != null && activityRef?.get()?.password?.isEmpty() != true) 1 else 0
            AccountManager.logIn(rServerUser, activityRef?.get()?.userNumber, activityRef?.get()?.countryCode, activityRef?.get()?.countryName,
                activityRef?.get()?.regionCode, activityRef?.get()?.isNewUser ?: false, password, activityRef?.get()?.virtualNetworkList)
            return null
        }

        /**
         * With shouldFinish, the task leaves with the home result and dismisses the progress
         * dialog only if the activity is already finishing. With checkPermissions, contacts are
         * checked first, then storage, then ADD_PROFILE when getting started is enabled, and
         * otherwise the activity finishes. Only the first matching case runs.
         */
        override fun onPostExecute(unused: Void?) {
            super.onPostExecute(unused)
            if (shouldFinish) {
                if (activityRef?.get()?.isFinishing == true) {
                    ProgressDialogUtils.dismissProgressDialog()
                }
                activityRef?.get()?.finishActivityWithResult(-1, com.zalrebex.zangi.actions.ActivityNavigation.SHOW_HOME_SCREEN)
            }
            if (checkPermissions) {
                val isContactsPermitted: Boolean
                val isStoragePermitted: Boolean
                isContactsPermitted = PermissionHelper.requestPermissions(activityRef?.get(), 1006, false, null)
                isStoragePermitted = PermissionHelper.requestPermissions(activityRef?.get(), 1007, false, null)
                when {
                    !isContactsPermitted -> activityRef?.get()?.showScreen(ScreenEnum.CONTACTS_PERMISSION)
                    !isStoragePermitted -> activityRef?.get()?.showScreen(ScreenEnum.STORAGE_PERMISSION)
                    activityRef?.get()?.mIsGettingStartedEnable == true -> activityRef?.get()?.showScreen(ScreenEnum.ADD_PROFILE)
                    else -> activityRef?.get()?.showScreen(ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
                }
            }
        }
    }


}
