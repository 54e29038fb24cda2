/*
 * Runs a registration and sign-in flow inside one fragment container, switching screens through
 * showScreen as its fragments call back through RegistrationFlowCallbacks. Fragments report
 * region, number, email, nickname, token and the registration object through setters. The activity
 * keeps these in fields and later passes them to the PIN screen's arguments or to the background
 * login task. onCreate picks the first screen from the auto-login state, an intent extra or the
 * getting-started preference. Completing registration runs RegistrationOkAsync off the main
 * thread, whose result step either finishes with a home-screen result or requests permissions and
 * moves to the next screen.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ActivityNavigation
import com.zalrebex.zangi.core.chatinfo.ChatInfo
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.managers.AccountManager
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.ProgressDialogUtils
import me.leolin.shortcutbadger.ShortcutBadger
import java.lang.ref.WeakReference

class LoginViaNikeNameActivity : AppModeNotifierActivity(), RegistrationFlowCallbacks {

    private val TAG = "LoginViaNikeNameActivity"

    /**
     * Initial screen chosen in onCreate; it is non-null by the time showScreen is called there.
     */
    var anEnum: Screen? = null
    /**
     * Cached so repeated visits to Screen.Email reuse one fragment; only its arguments are rebuilt
     * each time.
     */
    private var enterEmailScreen: RegisterEmailFragment? = null

    /**
     * Passed to the PIN fragment exactly once, then cleared in goToPinScreen.
     */
    private var registrationObj: RegistrationObject? = null

    /**
     * Set by fragments through setIsCreateAccount. Once permissions are granted, it decides
     * between ADD_PROFILE and finishing.
     */
    private var isCrateAccount = false
    /**
     * Forwarded in the PIN screen's arguments. onBackPressed resets it when the forgot-password
     * fragment is still held by the fragment manager.
     */
    private var isForgotPassword = false
    /**
     * At most one registration task is tracked. Starting another cancels the previous one first.
     */
    private var regOkAsyncTask: AsyncTask<Void, Void, Void>? = null
    private var profile: Profile? = null

    /**
     * These five fields are filled together by setUserData and read by goToPinScreen and
     * RegistrationOkAsync.
     */
    private var regionCode = ""
    private var countryCode = ""
    private var countryName = ""
    private var userNumber = ""
    private var userEmail = ""
    private var password = ""

    /**
     * Passed to AccountManager.logIn as the new-user flag.
     */
    private var isNewUser = true
    private var nikeName = ""
    private var configureEmail = ""
    /**
     * Its ordinal goes into the PIN arguments. FIND_CONTACT shows contact search only while this
     * equals Email.
     */
    private var screenEnum: Screen = Screen.Email
    /**
     * Starts empty rather than null, and setToken only accepts non-null values, so getToken's
     * non-null assertion holds.
     */
    private var token: String? = ""
    private var virtualNetworkList: List<VirtualNetwork>? = null

    /**
     * Clears two persisted preference entries. It runs before REGISTER_OK and whenever a new
     * registration object arrives.
     */
    private fun deleteKillAppData() {
        NotificationHelper.getInstance().preferences.putString("REGISTRATION_OBJACT", null, true)
        NotificationHelper.getInstance().preferences.putString("KILL_TIMER_TIME", null, true)
    }

    /**
     * Starts the engine if it has not started, otherwise stops and restarts its service, and only
     * then sets the result and finishes. Callers pass -1, the platform's RESULT_OK.
     */
    private fun finishActivityWithResult(resultCode: Int?, type: ActivityNavigation) {
        val helper = NotificationHelper.getInstance()
        if (helper != null && !helper.isStarted) {
            Logger.debug(TAG, "Starts the engine from the splash screen")
            helper.startEngine()
        } else {
            NotificationHelper.getInstance().engineService.stop()
            NotificationHelper.getInstance().engineService.start()
        }

        val i = Intent()
        i.putExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY", type)

        Logger.debug(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (parent == null).toString())

        // When this activity is embedded in a parent activity, the result must go to the parent to
        // reach the caller.
        if (parent == null) {
            setResult(resultCode!!, i)
        } else {
            parent.setResult(resultCode!!, i)
        }
        finish()
    }



    enum class Screen {
        Email, Phone, FORGOT_PASSWORD, CONTACTS_PERMISSION, STORAGE_PERMISSION, ADD_PROFILE, REGISTER_OK, FINISH_ACTIVITY_WITH_RESULT, PIN, GETTING_STARTED, SIGNIN, FIND_CONTACT, INVITE_CONTACT, ENTER_NEW_PASSWORD
    }

    /**
     * The chat info key sent at login is the phone number.
     */
    private val userID: String
        get() = userNumber

    // Evaluated once when the activity is created
    val mIsGettingStartedEnable: Boolean = if (AppConstants.GETTING_STARTED_ENABLED) {
        // True only while the feature flag is on and the preference has not yet been written by
        // gettingStartedEnded.
        !NotificationHelper.getInstance().preferences.getBoolean("GETTING_STARTED_IS_ENDED", false)
    } else {
        false
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait, while large and extra-large screens may rotate.
        if (!isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(LoginViaNikeNameActivityView(this))
        val intent = intent
        // On auto-login without an intent, the stored number and identity zip code are restored
        // and the flow jumps straight to profile setup.
        if (AccountManager.isAutoLogin() && intent == null) {
            val zipCode: String = AppUtils.getIdentityZipCode()
            userNumber = NotificationHelper.getInstance().preferences.getString(
                    "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b",
                    ""
            )
            countryCode = zipCode
            anEnum = Screen.ADD_PROFILE
        } else if (intent != null) {
            // A missing or absent extra falls back to SIGNIN.
            anEnum = intent.getSerializableExtra("BUNDLE_REGISTRATION_ENUM_KEY") as Screen? ?: Screen.SIGNIN
        } else {
            anEnum = Screen.SIGNIN
        }
        // Getting started overrides every choice made above until its preference is set.
        if (mIsGettingStartedEnable) {
            anEnum = Screen.GETTING_STARTED
        }
        showScreen(anEnum!!)
    }

    private fun isTablet(context: Context): Boolean {
        // Masks the size bits of screenLayout. A layout whose size bits equal
        // SCREENLAYOUT_SIZE_NORMAL gives false for both checks, so the device counts as a phone.
        val xLarge = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE
        val large = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE

        return xLarge || large
    }

    /**
     * isActivity becomes the task's finishOnPost and showPermission becomes checkPermissions. The
     * REGISTER_OK screen passes false and true.
     */
    fun saveInfoAndStartEngine(isActivity: Boolean, showPermission: Boolean) {
        regOkAsyncTask?.let {
            if (!it.isCancelled) {
                // Cancelling with false lets a running doInBackground complete. A cancelled
                // AsyncTask skips onPostExecute, so the old task neither finishes the activity nor
                // changes screens.
                it.cancel(false)
            }
        }

        regOkAsyncTask = RegistrationOkAsync(this, isActivity, showPermission)
        (regOkAsyncTask as RegistrationOkAsync).executeOnExecutor(MainApplication.getExecutor())
    }

    override fun gettingStartedEnded() {
        // Fragment transactions are skipped once the activity is finishing.
        if (supportFragmentManager == null || isFinishing) {
            return
        }

        NotificationHelper.getInstance().preferences.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
        // The inclusive pop removes the getting-started entry and every entry above it before
        // sign-in is pushed.
        supportFragmentManager.popBackStack(Screen.GETTING_STARTED.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        showScreen(Screen.SIGNIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, dataParam: Intent?) {
        super.onActivityResult(requestCode, resultCode, dataParam)
        // Any result for this request code ends the flow with the home-screen result, whatever
        // resultCode holds.
        if (1041 == requestCode) {
            showScreen(Screen.FINISH_ACTIVITY_WITH_RESULT)
        }
    }

    override fun showScreen(screen: Screen) {
        // -1 equals Activity.RESULT_OK.
        val resultCode = -1
        when (screen) {
            Screen.GETTING_STARTED -> {
                val gettingStartedFragment = GettingStartedFragment()
                gettingStartedFragment.setGettingStartedListener(this)
                ShortcutBadger.applyCount(this, 0)
                replaceFragment(gettingStartedFragment, Screen.GETTING_STARTED.name)
            }
            Screen.SIGNIN -> {
                val loginFragment = LoginViaNikeNameFragment()
                loginFragment.setCallback(this)
                replaceFragment(loginFragment, LoginViaNikeNameFragment.tag)
            }
            Screen.Email -> {
                if (enterEmailScreen == null) {
                    enterEmailScreen = RegisterEmailFragment()
                    enterEmailScreen!!.screenNavigator = this
                }

                val bundle = Bundle()
                // 0 is the ordinal of Screen.Email, the first enum constant.
                bundle.putInt("SCREENENUM", 0)
                bundle.putString("regionCode", regionCode)
                bundle.putBoolean("isSettingsPage", false)
                enterEmailScreen!!.arguments = bundle
                replaceFragment(enterEmailScreen!!, Screen.Email.name)
            }
            Screen.PIN -> goToPinScreen()
            Screen.FORGOT_PASSWORD -> {
                val f = ForgotPasswordNikeNameFragment()
                f.loginController = this
                replaceFragment(f, ForgotPasswordNikeNameFragment.TAG)
            }
            Screen.ENTER_NEW_PASSWORD -> {
                val f = EnterNewPasswordFragment()
                f.setNavigator(this)
                replaceFragment(f, EnterNewPasswordFragment.getTag())
            }
            // CONTACTS_PERMISSION and STORAGE_PERMISSION share one fragment type. The serialized
            // screen in its arguments selects which permission it handles.
            Screen.CONTACTS_PERMISSION -> {
                val permissionFragment = RegistrationPermissionFragment()
                permissionFragment.setScreenNavigator(this)
                val bundle = Bundle()
                bundle.putSerializable("reg_permisison_id", Screen.CONTACTS_PERMISSION)
                permissionFragment.arguments = bundle

                replaceFragment(permissionFragment, RegistrationPermissionFragment.tag)
            }

            Screen.STORAGE_PERMISSION -> {
                val permissionFragment = RegistrationPermissionFragment()
                permissionFragment.setScreenNavigator(this)
                val bundle = Bundle()
                bundle.putSerializable("reg_permisison_id", Screen.STORAGE_PERMISSION)
                permissionFragment.arguments = bundle

                replaceFragment(permissionFragment, RegistrationPermissionFragment.tag)
            }
            // Loads the current profile or creates one, keys it by the stored number and saves it
            // before opening the account screen in registration mode.
            Screen.ADD_PROFILE -> {
                AppUtils.getIdentityDisplayName()
                val service = ZangiEngine.getInstance().zangiProfileService
                var profile = service.currentProfile
                if (profile == null) {
                    profile = Profile()
                }
                profile!!.key = userNumber
                ZangiEngine.getInstance().zangiProfileService.storeProfile(profile)

                val bundle = Bundle()
                bundle.putBoolean("is_from_registration", true)
                val screenMyAccount = ScreenMyAccount()
                screenMyAccount.setArguments(bundle)
                replaceFragment(screenMyAccount, "screenMyAccount")
            }
            // Persisted data is cleared first. The task then logs in without finishing and picks
            // the next screen after its permission requests.
            Screen.REGISTER_OK -> {
                deleteKillAppData()
                saveInfoAndStartEngine(false, true)
            }
            Screen.FINISH_ACTIVITY_WITH_RESULT -> {
                // finish() only schedules teardown, so the key upload on the next line still runs.
                finishActivityWithResult(resultCode, ActivityNavigation.SHOW_HOME_SCREEN)
                CryptManager.addKeysToServer()
            }
            Screen.FIND_CONTACT -> {
                // Contact search is shown only for the email path. Otherwise the flow goes to
                // getting started or finishes directly.
                if (screenEnum == Screen.Email) {
                    val findContactScreen = FindContactScreen()
                    findContactScreen.setNavigator(this)
                    replaceFragment(findContactScreen, Screen.FIND_CONTACT.name)
                } else {
                    if (mIsGettingStartedEnable) {
                        showScreen(Screen.GETTING_STARTED)
                    } else {
                        finishActivityWithResult(resultCode, ActivityNavigation.SHOW_HOME_SCREEN)
                        CryptManager.addKeysToServer()
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun setConfigureEmail(configEmail: String) {
        this.configureEmail = configEmail
    }

    override fun setForgotPassword(forgotPassword: Boolean) {
        this.isForgotPassword = forgotPassword
    }

    /**
     * The screen argument is ignored; this goes back exactly like the system back button.
     */
    override fun changeNumberOrEmailInFromPinScreen(enum: Screen) {
        onBackPressed()
    }

    fun backFromEmailOrNumberScreen() {

    }

    override fun backFromPinScreen(enum: Screen) {
        onBackPressed()
    }

    /**
     * A visible login fragment consumes back through toggleHaveAccount, and nothing further
     * happens whichever value it returns. A visible email fragment swallows back entirely. Only
     * other screens pop the back stack.
     */
    override fun onBackPressed() {
        val emailFragment = supportFragmentManager?.findFragmentByTag(Screen.Email.name)
        val loginFragment = supportFragmentManager?.findFragmentByTag(LoginViaNikeNameFragment.tag)

        // The check is on presence in the fragment manager, so a forgot-password entry lower in
        // the back stack also resets the flag.
        if (supportFragmentManager?.findFragmentByTag(ForgotPasswordNikeNameFragment.TAG) != null) {
            isForgotPassword = false
        }

        if (loginFragment != null && loginFragment.isVisible) {
            val toggle = (loginFragment  as LoginViaNikeNameFragment).toggleHaveAccount()
            if (toggle) {
                return
            }
        } else if (emailFragment != null && emailFragment.isVisible) {
            return
        } else {
            super.onBackPressed()
        }
    }

    override fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String) {
        this.regionCode = regionCode
        this.countryCode = countryCode
        this.countryName = countryName
        this.userNumber = userNumber
        this.userEmail = userEmail
    }
    fun setEnum(screenEnum: Screen) {
        this.screenEnum = screenEnum
    }

    fun loginByPassword(password: String) {
    }

    fun forgotButtonClickInPasswordScreen() {

    }

    fun deleteData() {
        deleteKillAppData()
    }

    override fun getRegionCode(): String {
        return regionCode
    }

    override fun getNikeName(): String {
        return nikeName
    }

    override fun setNikeName(nikeName: String) {
        this.nikeName = nikeName
    }

    override fun getToken(): String {
        return token!!
    }

    override fun setToken(token: String) {
        this.token = token
    }

    fun setVirtualNetworkList(virtualNetworkList: ArrayList<VirtualNetwork>?) {
        this.virtualNetworkList = virtualNetworkList
    }

    override fun getEmail(): String {
        return this.userEmail
    }

    override fun setEmail(email: String) {
        this.userEmail = email
    }

    override fun setIsCreateAccount(isCreateAccount: Boolean) {
        this.isCrateAccount = isCreateAccount
    }

    fun getIsCreateAccount(): Boolean {
        return this.isCrateAccount
    }

    /**
     * Persisted data from an earlier registration is cleared before the new object is kept for the
     * PIN screen.
     */
    override fun setRegistrationObject(registrationObject: RegistrationObject?) {
        deleteKillAppData()
        registrationObj = registrationObject
    }

    /**
     * The field is nulled right after handing the object over, so a later PIN visit gets null
     * unless setRegistrationObject runs again.
     */
    private fun goToPinScreen() {
        val registerPinScreen = EnterPinFragment2()
        registerPinScreen.registrationObject = registrationObj
        registerPinScreen.screenListener = this
        registrationObj = null

        val bundle = Bundle()
        bundle.putInt("SCREENENUM", screenEnum.ordinal)
        bundle.putString("regionCode", regionCode)
        bundle.putString("countryCode", countryCode)
        bundle.putString("countryName", countryName)
        bundle.putString("userNumber", userNumber)
        // The PIN screen receives the configured email set through setConfigureEmail, not
        // userEmail.
        bundle.putString("userEmail", configureEmail)
        bundle.putString("userNikeName", nikeName)
        bundle.putBoolean("isForgotPassword", isForgotPassword)
        bundle.putBoolean("isSettingsPage", false)

        registerPinScreen.arguments = bundle
        replaceFragment(registerPinScreen, LoginActivity.ScreenEnum.PIN.name)
    }

    fun goToInviteContactsScreen(deeplink: String) {
        val inviteContactsFragment = InviteContactsFragment()
        val bundle = Bundle()
        bundle.putString("deepLink", deeplink)
        inviteContactsFragment.arguments = bundle
        replaceFragment(inviteContactsFragment, Screen.INVITE_CONTACT.name)
    }

    /**
     * Each replacement is also pushed onto the back stack under the same tag, which lets
     * gettingStartedEnded pop by screen name. Safe calls skip the transaction if no fragment
     * manager is returned.
     */
    private fun replaceFragment(fragment: Fragment, tag: String) {
        val ft = supportFragmentManager?.beginTransaction()
        ft?.replace(R.id.fragment_container, fragment, tag)
        ft?.addToBackStack(tag)
        ft?.commit()
    }

    /**
     * Holds the activity only weakly so the task does not keep it alive. Every field read
     * re-resolves the reference, so values become null if the activity is collected during the
     * task.
     */
    class RegistrationOkAsync() : AsyncTask<Void, Void, Void>() {
        private var activityRef: WeakReference<LoginViaNikeNameActivity>? = null
        private var finishOnPost = false
        private var checkPermissions = false

        constructor(parent: LoginViaNikeNameActivity, finishOnPost: Boolean, checkPermissions: Boolean) : this() {
            activityRef = WeakReference(parent)
            this.finishOnPost = finishOnPost
            this.checkPermissions = checkPermissions
        }

        override fun doInBackground(vararg params: Void): Void? {
            // The login password comes from engine preferences. The activity's password field only
            // fills the chat info label and count.
            val password = ZangiEngine.getInstance().preferences.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
            val chatInfo = ChatInfo()
            chatInfo.key = activityRef?.get()?.userID
            chatInfo.value = activityRef?.get()?.userEmail
            chatInfo.label = activityRef?.get()?.password
            // 1 when a password was entered, 0 otherwise
            chatInfo.count = if (activityRef?.get()?.password.isNullOrEmpty()) 0 else 1
            // The new-user flag falls back to false if the activity is gone.
            AccountManager.logIn(chatInfo, activityRef?.get()?.userNumber, activityRef?.get()?.countryCode, activityRef?.get()?.countryName, activityRef?.get()?.regionCode, activityRef?.get()?.isNewUser
                    ?: false, password, activityRef?.get()?.virtualNetworkList)
            return null
        }

        /**
         * Runs on the main thread after the login finishes.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            if (finishOnPost) {
                val activity = activityRef?.get()
                // The progress dialog is dismissed only when the activity is already finishing.
                if (activity != null && activity.isFinishing) {
                    ProgressDialogUtils.dismissProgressDialog()
                }
                activityRef?.get()?.finishActivityWithResult(-1, ActivityNavigation.SHOW_HOME_SCREEN)
            }
            if (checkPermissions) {
                // Both requests are issued, but only the second call's return value picks the next
                // screen.
                PermissionHelper.requestPermissions(activityRef?.get(), 1006, false, null)
                val granted = PermissionHelper.requestPermissions(activityRef?.get(), 1007, false, null)
                if (!granted) {
                    // Without the permission, the storage-permission screen is shown. Otherwise
                    // account creation leads to profile setup and sign-in ends the flow.
                    activityRef?.get()?.showScreen(Screen.STORAGE_PERMISSION)
                } else {
                    if (activityRef?.get()?.getIsCreateAccount() == true) {
                        activityRef?.get()?.showScreen(Screen.ADD_PROFILE)
                    } else {
                        activityRef?.get()?.showScreen(Screen.FINISH_ACTIVITY_WITH_RESULT)
                    }
                }
            }
        }
    }
}
