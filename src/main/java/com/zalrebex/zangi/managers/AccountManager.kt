/*
 * Signs the user in and out. logIn writes the identity and server fields to the settings store,
 * turns auto-login on, refreshes the HTTP services, records the first virtual network and saves
 * the chat info. logOut reverses this: it wipes contacts, cache, its own keys, saved screen state
 * and the whole settings store, then writes back the few values it read beforehand. It then marks
 * the signed-out state, closes the open screens, unregisters push off the main thread, ends any
 * call and restarts MainActivity in a new task. The loggedOut flag lives only in this object's
 * memory, while the auto-login flag is held by LoginManagerNative.
 */
package com.zalrebex.zangi.managers

import android.content.Context
import android.content.Intent
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.BadgeManager
import com.zalrebex.zangi.core.chatinfo.ChatInfo
import com.zalrebex.zangi.core.managers.LoginManagerNative
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.services.impl.HTTPServices
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.utils.VirtualNetworkState
import com.zalrebex.zangi.screens.HomeActivity

object AccountManager {
    private val TAG: String = "AccountManager"
    /**
     * Held only in memory, so it starts false in each new process; logOut sets it true through
     * setLoggedOut, and only another setLoggedOut call clears it.
     */
    private var loggedOut: Boolean = false

    /**
     * Ends the current call session if there is one: a session in fake-call state is closed with
     * hangUpFakeCall and any other with hangUp; logOut calls this just before restarting
     * MainActivity.
     */
    private fun hangUpActiveCall() {
        Logger.info(TAG, "!!!!!hangup call when sign ou")

        val callSession = CallSession.getCurrentSession()
        if (callSession == null) {
            return
        } else {
            val currentTime = System.currentTimeMillis()
            val sessionId = callSession.sessionId

            Logger.info(
                TAG,
                "hangUpCall Session Id = " + sessionId + "getActivityArgs()=" + ZangiEngine.getInstance().getScreenService().getSavedState().toString()
            )

            Logger.info(TAG, "!!!!!HangUp time" + (System.currentTimeMillis() - currentTime))
            if (callSession.isInFakeCallState) {
                callSession.hangUpFakeCall()
            } else {
                callSession.hangUp()
            }
        }
    }

    /**
     * When info is null, the username, email and display-name writes receive null; username and
     * display name both come from info.getKey() and email from getValue().
     */
    fun logIn(
        info: ChatInfo?,
        number: String?,
        zipCode: String?,
        name: String?,
        iso: String?,
        firstLogin: Boolean,
        autoGenPassword: String?,
        virtualNetworks: List<VirtualNetwork>?
    ) {
        Logger.info(TAG, "Log in " + number)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", number, true)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", info?.getKey(), true)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", info?.getValue(), true)
        // Either the caller's generated password or the one carried by the login info
        val password = if (Constants.useGeneratedPassword) autoGenPassword else info?.label

        ZangiEngine.getInstance().getSettingsStore()
            .putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", password, true)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", info?.getKey(), true)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zipCode, true)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", name, true)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b", iso, true)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("SIP_HOST.com.beint.zangi.core.c.b", "sip2.voip.example", true)
        ZangiEngine.getInstance().getSettingsStore()
            .putBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)

        // Only a first login writes IS_FROM_FIRST_LOGIN, as false; other logins leave the stored
        // value untouched.
        if (firstLogin) {
            ZangiEngine.getInstance().getSettingsStore()
                .putBoolean("IS_FROM_FIRST_LOGIN", false, true)
        }
        // The same native flag is read by isAutoLogin and turned off again by logOut.
        setAutoLogin(true)
        HTTPServices.refresh()
        // The whole list is saved, but only its first entry becomes the current network and gets
        // its recent name set; for networks [A, B], A is posted as current and stored with its
        // callName, and B is only saved.
        if (virtualNetworks != null && !virtualNetworks.isEmpty()) {
            VirtualNetworkState.getCurrentNetwork().postValue(virtualNetworks[0])
            ZangiEngine.getInstance().getChatDatabase().saveVirtualNetworks(virtualNetworks)

            val network = virtualNetworks[0]
            ZangiEngine.getInstance().getChatDatabase()
                .setRecentName(
                    network.networkId,
                    network.callName
                )
        }


        ZangiEngine.getInstance().getSoundService().stop()
        ZangiEngine.getInstance().getSessionManager().onLogin()
        val iContactStorageService = MainApplication.commonStorageService
        // When commonStorageService is null the chat info is not saved.
        iContactStorageService?.saveChatInfo(info)
    }

    /**
     * Nearly all stored settings are lost here; only the values read before clear() and written
     * back afterwards carry over to the next sign-in.
     */
    fun logOut(context: Context, clearToken: Boolean = false) {
        Logger.info(TAG, "Log out")
        // The local data wipe comes first: synced contacts, cached files and this device's own
        // encryption keys.
        ContactsSyncService.resetContacts(false)
        CacheCleaner.clearCache(context)
        CryptManager.deleteMyKeys()
        // Values read here survive the settings reset below
        val lastIdentityUserKey = AppUtils.getIdentityDisplayNameOrDefault("")
        val languageCode = ZangiEngine.getInstance().getSettingsStore().getString(
            Constants.languageCodeKey, "default"
        )
        // This token is handed to LogoutRunnable at the end, which unregisters it after the store
        // has been cleared.
        val token = ZangiEngine.getInstance().getSettingsStore()
            .getString(PrefKeys.pushTokenKey, "")
        val phoneUDID =
            ZangiEngine.getInstance().getSettingsStore().getString(
                "PHONE_UDID.com.beint.zangi.core.c.b", null
            )
        // AUSTOSAVE_SETTINGS is set false before clear() and written false again afterwards, so
        // the reset store also ends with it false.
        ZangiEngine.getInstance().getSettingsStore()
            .setBoolean("AUSTOSAVE_SETTINGS", false)

        // Read with a null default, this token only decides whether LOCALIZATION_LANGUAGE is set
        // after the reset.
        val sToken =
            ZangiEngine.getInstance().getSettingsStore().getString(
                PrefKeys.pushTokenKey, null
            )


        val context = MainApplication.getMainContext().getApplicationContext()

        val resources = context.getResources()
        val configuration =
            resources.getConfiguration()
        val fontScale = configuration.fontScale
        // When FONT_SCALE_SIZE was never stored, the current configuration's font scale is used,
        // so the value written back after clear() is the stored one or the system one.
        val scaleSize =
            ZangiEngine.getInstance().getSettingsStore()
                .getFloat("FONT_SCALE_SIZE", fontScale)

        // The badge count is taken before the wipe and restored through BadgeManager afterwards.
        val count = BadgeManager.getBadgeCount()

        // From here to the PHONE_UDID write, every setting except the values restored just below
        // is gone.
        ZangiEngine.getInstance().getScreenService().getSavedState().clear()
        ZangiEngine.getInstance().getSettingsStore().clear()
        ZangiEngine.getInstance().getSettingsStore()
            .setFloat("FONT_SCALE_SIZE", scaleSize)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", lastIdentityUserKey, true)
        BadgeManager.setBadgeCount(count)
        ZangiEngine.getInstance().getSettingsStore()
            .setString(Constants.languageCodeKey, languageCode)
        ZangiEngine.getInstance().getSettingsStore()
            .putBoolean("AUSTOSAVE_SETTINGS", false)
        ZangiEngine.getInstance().getSettingsStore()
            .putString("PHONE_UDID.com.beint.zangi.core.c.b", phoneUDID, true)

        // With a stored push token, the language is reset to "en"; with none,
        // LOCALIZATION_LANGUAGE stays absent after clear().
        if (sToken != null) {
            ZangiEngine.getInstance().getSettingsStore()
                .setString("LOCALIZATION_LANGUAGE", "en")
        }

        // clearToken only adds REGISTRATION_NOK; the push token is unregistered in both cases.
        if (clearToken) {
            ZangiEngine.getInstance().getSettingsStore()
                .putBoolean("REGISTRATION_NOK", true, true)
        }

        Logger.error(TAG, "AsyncTaskAsyncTask start")


        // The next start opens on the first tab, with getting-started marked as finished.
        ZangiEngine.getInstance().getScreenService().getSavedState()
            .putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0)
        ZangiEngine.getInstance().getSettingsStore()
            .putBoolean("GETTING_STARTED_IS_ENDED", true, true)
        // Later checks through isAutoLogin and isLoggedOut then see the signed-out state.
        setAutoLogin(false)
        setLoggedOut(true)

        ZangiEngine.getInstance().getScreenService().setFullscreen(false)
        ZangiEngine.getInstance().getScreenService().getSavedState()
            .putBoolean("com.zalrebex.elloapp.fromLogin", false)

        // Both HomeActivity and the engine's tracked activity are finished, and the tracked
        // reference is cleared.
        if (HomeActivity.getInstance() != null) HomeActivity.getInstance().finish()
        if (ZangiEngine.getInstance().getCurrentActivity() != null) {
            ZangiEngine.getInstance().getCurrentActivity().finish()
            ZangiEngine.getInstance().setCurrentActivity(null)
        }
        ZangiEngine.getInstance().cancelAllNotifications()
        // CLEAR_TASK together with NEW_TASK makes MainActivity the root of a new task and drops
        // the old back stack; NEW_TASK also allows starting it from the application context.
        val intent = Intent(MainApplication.getMainContext(), MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The unregister, engine reset and HTTP stop run on their own thread, so they are not
        // ordered with the hang-up and activity start that follow.
        Thread(LogoutRunnable(token)).start()
        hangUpActiveCall()
        MainApplication.getMainContext().startActivity(intent)
    }

    fun isAutoLogin(): Boolean {
        return LoginManagerNative.getAutoLogin()
    }

    fun isLoggedOut(): Boolean {
        return loggedOut
    }

    fun setAutoLogin(autoLogin: Boolean) {
        LoginManagerNative.setAutoLogin(autoLogin)
    }

    fun setLoggedOut(loggedOut: Boolean) {
        this.loggedOut = loggedOut
    }

    // Unregisters the push token and stops the HTTP service off the main thread
    private class LogoutRunnable(private val token: String?) : Runnable {

        /**
         * Unregistering comes before stop(), so the request is sent while the HTTP service is
         * still running.
         */
        override fun run() {
            HttpServiceImpl.getInstance().unRegisterPushNotification(token, false)
            ZangiEngine.getInstance().resetState()
            HttpServiceImpl.getInstance().stop()
        }
    }

}
