/*
 * Runs the Google sign-in step of registration. onCreateView builds the screen, loads DeviceInfo
 * and starts a background country lookup if no region code came in the arguments; it also builds a
 * Google client that asks for an ID token and email. The Google intent's result shows a progress
 * dialog and passes the account to handleGoogleAccount, which waits for a country code if needed
 * and then runs GoogleRegistrationTask. The task sends the token and device details, stores the
 * returned access token, and then shows REGISTER_OK or an alert.
 */
package com.zalrebex.zangi.screens.register

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.calc.country.CountryInfo
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.model.http.RegistrationResponseWithGoogleAccount
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.runOnMainThread
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import java.lang.ref.WeakReference

class SignInFragment : BaseZangiFragment(), SignInScreenListener {

    /**
     * Set only in initDeviceData from onCreateView, so a Google result must arrive after the view
     * exists or this throws on first use.
     */
    private lateinit var deviceData: DeviceInfo
    /**
     * Every use goes through ?. so a missing navigator skips navigation and user-data updates
     * without error.
     */
    private var navigator: RegistrationCallbacks? = null
    /**
     * Stays 0, so onActivityResult treats results with request code 0 as this fragment's Google
     * sign-in.
     */
    private var requestCode = 0
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * An empty string means the country is not known yet; handleGoogleAccount uses this to choose
     * between registering now and fetching first.
     */
    private var countryCode: String = ""
    private var dialingCode: String = ""
    private var countryName: String = ""

    fun getNavigator(): RegistrationCallbacks? {
        return navigator
    }

    fun setNavigator(screenCallback: RegistrationCallbacks?) {
        this.navigator = screenCallback
    }

    /**
     * Reloads device details on each view creation and starts a lookup only while no country code
     * is known, such as when the regionCode argument was absent.
     */
    private fun initDeviceData() {
        deviceData = DeviceInfo()
        deviceData.load(currentLanguage)
        if (countryCode.isEmpty()) {
            fetchCountryCode()
        }
    }

    // Looks up the country code on a background thread, then runs the callback on the main thread
    private fun fetchCountryCode(callback: (() -> Unit)? = null) {
        Thread {
            val serviceResult: ServiceResult<Map<String?, String?>?>? = HttpServiceImpl.getInstance().getLocation(false)
            handleCountryResponse(serviceResult, callback)
        }.start()
    }

    /**
     * Runs on the lookup thread. countryCode and the CountryInfo fields are applied on the main
     * thread, and the callback is posted after them, so it sees them.
     */
    private fun handleCountryResponse(serviceResult: ServiceResult<Map<String?, String?>?>?, callback: (() -> Unit)?) {
        // A null result, a null body or no "countryCode" entry leaves all fields as they were, but
        // the callback is still posted below, so callers must re-check countryCode.
        if (serviceResult != null && serviceResult.getBody() != null) {
            val countryCodeValue = serviceResult.getBody()!!["countryCode"]
            if (countryCodeValue != null) {
                val country = MainApplication.commonStorageService?.findContact(countryCodeValue)
                MainApplication.mainHandler.post {
                    this.countryCode = countryCodeValue
                    applyCountryInfo(country)
                }
            }
        }
        MainApplication.mainHandler.post { callback?.invoke() }
    }

    /**
     * A null country leaves dialingCode and countryName unchanged, while countryCode keeps the
     * looked-up value set just before; a found country replaces countryCode with its iso.
     */
    private fun applyCountryInfo(country: CountryInfo?) {
        if (country != null) {
            this.dialingCode = country.dialingCode.toString()
            this.countryName = country.title
            this.countryCode = country.iso
        }
    }

    private fun handleGoogleAccount(account: GoogleSignInAccount?) {
        if (account == null) return
        // Without an ID token nothing is sent, since the server call depends on it; the token is
        // present only because the options request it.
        account.idToken ?: return

        // Fast path: the country is already known from the arguments or an earlier lookup, so
        // registration starts at once.
        if (countryCode.isNotEmpty()) {
            navigator?.setUserData(countryCode, dialingCode, countryName, "", account.email ?: "")
            deviceData.extraInfo = countryCode
            // Weak references keep the task from holding the fragment and device data alive. The
            // task keeps the account itself until it has read the token.
            val mainAccount = WeakReference(account)
            val data = WeakReference(deviceData)
            val fragment = WeakReference(this)
            GoogleRegistrationTask(mainAccount, data, fragment).execute()
        } else {
            // Slow path: fetch the country first and decide inside the callback, after the lookup
            // has finished.
            fetchCountryCode {
                if (countryCode.isEmpty()) {
                    // The callback runs on the main thread, after the country fields are applied.
                    runOnMainThread {
                        ProgressDialogUtils.dismissProgressDialog()
                        showAlertMessage(R.string.not_connected_server_error)
                    }
                } else {
                    navigator?.setUserData(countryCode, dialingCode, countryName, "", account.email ?: "")
                    deviceData.extraInfo = countryCode
                    // Passes the dialing code and country name to DeviceInfo before registering,
                    // which the fast path does not do.
                    deviceData.onRequestFailed(dialingCode)
                    deviceData.onRequestSucceeded(countryName)
                    GoogleRegistrationTask(
                            WeakReference(account),
                            WeakReference(deviceData),
                            WeakReference(this)
                    ).execute()
                }
            }
        }
    }

    /**
     * When offline, only an alert is shown and no intent starts; otherwise the Google result comes
     * back through onActivityResult with requestCode.
     */
    override fun startGoogleSignIn() {
        if (!isNetworkConnected) {
            showAlertMessage(R.string.not_connected_server_error)
            return
        }
        startActivityForResult(googleSignInClient?.signInIntent, requestCode)
    }

    override fun showPhoneScreen() {
        navigator?.showScreen(LoginActivity.ScreenEnum.Phone)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            // getResult throws ApiException on failure or cancellation, before the progress dialog
            // is shown, so those cases only log the status code.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                activity?.let {
                    ProgressDialogUtils.showProgressDialog(
                            it,
                            "",
                            resources.getString(R.string.progress_text_set_verify),
                            true
                    )
                }

                handleGoogleAccount(account)
            } catch (e: ApiException) {
                Logger.warn(TAG, "signInResult:failed code=" + e.statusCode)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so that initDeviceData in onCreateView already sees a passed
        // region code and skips the lookup.
        countryCode = arguments?.getString("regionCode") ?: ""
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val screenView = SignInScreenView(context!!, this)
        initDeviceData()

        if (context != null) {
            // The ID token is requested for the server client id returned by ZangiWrapper for
            // GOOGLE_SIGN_ID_TOKEN; without requestIdToken the account would carry no token and
            // handleGoogleAccount would stop.
            val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(ZangiWrapper.getUrlByType(ApiEndpoint.GOOGLE_SIGN_ID_TOKEN.ordinal)).requestEmail().build()
            googleSignInClient = GoogleSignIn.getClient(context!!, googleSignInOptions)
        }
        return screenView
    }

    override fun showEmailScreen() {
        navigator?.showScreen(LoginActivity.ScreenEnum.Email)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The constructor runs on the main thread; doInBackground does the network call and
     * onPostExecute reports back on the main thread.
     */
    private class GoogleRegistrationTask(private val accountRef: WeakReference<GoogleSignInAccount?>, private val deviceDataRef: WeakReference<DeviceInfo>, private val fragmentRef: WeakReference<SignInFragment>) : AsyncTask<Void?, Void?, Boolean?>() {
        /**
         * Dereferenced once at construction, so from then on this field holds the account strongly
         * for the task's life.
         */
        private val account: GoogleSignInAccount? = accountRef.get()

        /**
         * Matches exactly these six server messages; any other message, including null, is not
         * treated as an error here.
         */
        private fun isErrorCode(code: String?): Boolean {
            return "CUSTOMER_DOES_NOT_EXIST" == code ||
                    "COUNTRY_DOES_NOT_EXIST" == code ||
                    "TOKEN_VALIDATION_ERROR" == code ||
                    "USER_CREATION_ERROR" == code ||
                    "USER_BLOCKED" == code ||
                    "INTERNAL_ERROR" == code
        }

        /**
         * Runs on the background thread from doInBackground, so the navigator callback is invoked
         * off the main thread; a null number or email is passed as "".
         */
        private fun saveAccountData(data: RegistrationResponseWithGoogleAccount) {
            val token = data.accessToken
            val profile = data.profile
            val number = data.number
            val email = data.email

            ZangiEngine.getInstance().storageService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", token)
            // Saving null under these keys clears the stored registration object and timer value
            // after a Google registration succeeds.
            ZangiEngine.getInstance().storageService.saveObject("REGISTRATION_OBJACT", null, true)
            ZangiEngine.getInstance().storageService.saveObject("KILL_TIMER_TIME", null, true)

            val fragment = fragmentRef.get()
            fragment?.getNavigator()?.setUserDataWithGoogleSignIn(profile, number ?: "", email ?: "")
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // Each deviceDataRef.get() is evaluated separately, so if the DeviceInfo is collected
            // during this list the remaining arguments become null.
            val response: ServiceResult<RegistrationResponseWithGoogleAccount>? = HttpServiceImpl.getInstance().registerWithGoogle(
                    account?.idToken,
                    deviceDataRef.get()?.extraInfo,
                    deviceDataRef.get()?.udid,
                    deviceDataRef.get()?.deviceName,
                    deviceDataRef.get()?.osVersion,
                    deviceDataRef.get()?.appVersion,
                    deviceDataRef.get()?.engineVersion,
                    deviceDataRef.get()?.encodedLanguage,
                    deviceDataRef.get()?.typeCode,
                    deviceDataRef.get()?.preferenceValue
            )

            // Example: a response whose message is "USER_BLOCKED" returns false here, and
            // onPostExecute shows the not_connected_server_error alert.
            if (response == null || isErrorCode(response.getMessage())) {
                return false
            }

            val body = response.getBody()
            if (response.isOk && response.getBody() != null) {
                saveAccountData(body!!)
                return true
            }

            return false
        }

        /**
         * Dismisses the dialog in every case; if the fragment is gone, neither the next screen nor
         * the alert is shown.
         */
        override fun onPostExecute(aBoolean: Boolean?) {
            ProgressDialogUtils.dismissProgressDialog()
            if (aBoolean == true) {
                fragmentRef.get()?.getNavigator()?.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
            } else {
                fragmentRef.get()?.showAlertMessage(R.string.not_connected_server_error)
            }
        }
    }

    companion object {
        private const val TAG = "SignInScreen"

        fun getTag(): String {
            return TAG
        }
    }
}
