/*
 * Entry activity that turns a launch or re-delivered intent into a routing decision, then either
 * finishes itself or hands control elsewhere. Deep-link URIs are folded into the extras bundle by
 * getDeepLinkFromIntent as an action ordinal plus an id, and handleAction maps that ordinal onto
 * saved-state keys in NotificationHelper storage before calling finishAll. onCreate and
 * onNewIntent both feed this path, and onResume completes a route that was deferred while a
 * calling screen existed. NotificationHelper.currentActivity is set in onCreate and cleared in
 * onDestroy only if it still points to this instance.
 */
package com.zalrebex.zangi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.media.AudioManager
import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.actions.ActivityNavigation
import com.zalrebex.zangi.actions.NavigationAction
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.managers.AccountManager
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.register.LoginViaNikeNameActivity
import com.zalrebex.zangi.screens.settings.more.settings.LanguageChooserFragment
import com.zalrebex.zangi.screens.utils.ImageLoader

class MainActivity : AppCompatActivity() {

    private val TAG = MainActivity::class.java.canonicalName
    /**
     * Request code treated as the splash result in onActivityResult, where it is only logged.
     */
    private var RC_SPLASH: Int = 0
    /**
     * Set when a missed-call or default action arrives while a CallingFragmentActivity instance
     * exists; onResume consumes it and clears it.
     */
    private var fromPush: Boolean = false
    /**
     * Set by getDeepLinkFromIntent when a deep link matches, and read in onCreate (not onResume)
     * to finish the activity right after routing.
     */
    private var isFinishActivityOnResum: Boolean = false

    private var fragmentLayout: FrameLayout? = null
    /**
     * Non-null only between its registration on the UI thread and onDestroy, so the null check
     * there avoids unregistering a receiver that was never registered.
     */
    private var mRingToneStateReceiver: BroadcastReceiver? = null

    init {
        Logger.info(TAG, "MainAppActivity Constructor!!!!!")
    }

    /**
     * Only ACTION_VIEW intents are inspected; any other intent returns the given bundle unchanged,
     * which may be null or plain extras. The two URI checks are independent, so a URI matching
     * both ends up with the services action and id, because the second block overwrites the first.
     */
    private fun getDeepLinkFromIntent(intent: Intent?, bundle: Bundle?): Bundle? {

        var bundle = bundle
        if (intent != null && intent.action != null && intent.action == Intent.ACTION_VIEW) {
            val data = intent.data
            if (data != null && data.toString().startsWith(AppConstants.APP_DEEP_LINK) || data != null && data.toString().contains("zangi://resolve?networks")) {
                if (bundle == null) {
                    bundle = Bundle()
                }
                bundle!!.putInt("action", NavigationAction.ACTION_SHOW_VIRTUAL_NETWORK_SCREEN.ordinal)
                // Without a path segment the id is the text after '='
                var id: String? = data!!.lastPathSegment
                if (id == null) {
                    id = data.toString().substring(data.toString().indexOf('=', 0) + 1, data.toString().length)
                }
                bundle.putString("id", id)
                isFinishActivityOnResum = true
            }
            if (data != null && data.toString().contains("zangi://resolve?services") || data != null && data.toString().contains(AppConstants.APP_DEEP_LINK_SERVICES_BRAWSER)) {
                if (bundle == null) {
                    bundle = Bundle()
                }
                bundle!!.putInt("action", NavigationAction.ACTION_SHOW_SERVICES_SCREEN.ordinal)
                var id: String? = data!!.lastPathSegment
                if (id == null) {
                    id = data.toString().substring(data.toString().indexOf('=', 0) + 1, data.toString().length)
                }
                bundle.putString("id", id)
                isFinishActivityOnResum = true
            }
        }
        return bundle
    }

    /**
     * Actions travel as NavigationAction ordinals, so the int read here only matches the enum
     * order that wrote it. A missing action defaults to ACTION_NONE, which has no branch of its
     * own and lands in the final else.
     */
    private fun handleAction(bundle: Bundle) {
        Logger.info(TAG, "!!!!!Bundle" + bundle)
        val action = bundle.getInt("action", NavigationAction.ACTION_NONE.ordinal)
        if (action == NavigationAction.ACTION_RESTORE_LAST_STATE.ordinal) {
            bundle.getString("screen-id")
            // Precondition: storage must hold a string at id 0, or the !! on the next line throws.
            val reinits = NotificationHelper.getInstance().storage.getStringById(0)
            Logger.debug(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + reinits!!)

            if (CallingFragmentActivity.getInstance() != null) {
                BaseZangiFragment.navigator.isKeyboardVisible
            } else {
                BaseZangiFragment.navigator.hasPermission(reinits)
            }

        } else if (action == NavigationAction.ACTION_SHOW_SMS.ordinal) {

            // The extra must be present and be a MsgNotification; otherwise the cast throws before
            // any chat is opened.
            val notification = bundle.getParcelable<Parcelable>(AppConstants.MSG_NOTIFICATION) as MsgNotification

            ZangiConversationManager.openChat(notification.jid, notification.displayEmail, null, notification.isGroup, notification.displayNumber, notification.displayName, null)
            Logger.info(TAG, "Run from notification!!!!!")

            NotificationHelper.getInstance().storage.setFullscreen(true)

        } else if (action == NavigationAction.ACTION_SHOW_MISSED_CALL.ordinal) {
            Logger.info(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance())
            // While a call screen exists, the tab switch is postponed: fromPush is set and
            // onResume performs finishAll once CallingFragmentActivity.getInstance() returns null.
            if (CallingFragmentActivity.getInstance() != null) {
                BaseZangiFragment.navigator.isKeyboardVisible

                fromPush = true

                return
            }

            // The badge broadcast goes out before the tab position is stored, and finishAll runs
            // last, so the saved tab is in place before finishAll is called.
            MainApplication.getContext().sendBroadcast(Intent("com.zalrebex.elloapp.ScreenRecent.badge"))

            // Tab positions stored here: 1 for missed calls and the default case, 2 for the
            // contact-share action, 0 for virtual network and services.
            NotificationHelper.getInstance().storage.savedState.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 1)
            NotificationHelper.getInstance().storage.finishAll()

        } else if (action == NavigationAction.ACTION_SHOW_AVSCREEN.ordinal) {
            Logger.debug(TAG, "Main.ACTION_SHOW_AVSCREEN")

            BaseZangiFragment.navigator.isKeyboardVisible
            NotificationHelper.getInstance().storage.setFullscreen(true)

        } else if (action == NavigationAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal) {
            NotificationHelper.getInstance().storage.savedState.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 2)
            NotificationHelper.getInstance().storage.finishAll()

        } else if (action == NavigationAction.ACTION_SHOW_VIRTUAL_NETWORK_SCREEN.ordinal) {
            NotificationHelper.getInstance().storage.savedState.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0)
            // Both deep-link actions store the id under the same key, and only the boolean flag
            // that follows tells virtual network and services apart.
            NotificationHelper.getInstance().storage.savedState.putString("id", bundle.getString("id"))
            NotificationHelper.getInstance().storage.savedState.putBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", true)
            NotificationHelper.getInstance().storage.finishAll()
        } else if (action == NavigationAction.ACTION_SHOW_SERVICES_SCREEN.ordinal) {
            NotificationHelper.getInstance().storage.savedState.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 0)
            NotificationHelper.getInstance().storage.savedState.putString("id", bundle.getString("id"))
            NotificationHelper.getInstance().storage.savedState.putBoolean("IS_SHOW_SERVICES_VIEW", true)
            NotificationHelper.getInstance().storage.finishAll()
        } else {
            // Repeats the missed-call branch, including the deferral while a call screen exists.
            Logger.info(TAG, "MainActivity handleAction default: case")
            Logger.info(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance())
            if (CallingFragmentActivity.getInstance() != null) {
                BaseZangiFragment.navigator.isKeyboardVisible

                fromPush = true

                return
            }
            MainApplication.getContext().sendBroadcast(Intent("com.zalrebex.elloapp.ScreenRecent.badge"))

            NotificationHelper.getInstance().storage.savedState.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 1)
            NotificationHelper.getInstance().storage.finishAll()
        }
    }

    /**
     * The key listener returns true for every key, including back, and the dialog is not
     * cancelable, so only the positive button closes it, and that button logs the account out.
     */
    private fun showAlertWithMessage(message: Int) {
        val alertDialogBuilder = AlertDialog.Builder(this@MainActivity, R.style.AppDialogTheme)
        alertDialogBuilder.setTitle(R.string.titel_zangi)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton(R.string.verify_txt) { dialog, id -> signOutClickHandler() }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.setOnKeyListener { dialog, keyCode, event ->
            Logger.debug(TAG, "DUMMY AlertDialog onKey keyCode = " + keyCode)
            true
        }
        alertDialog.show()
    }

    private fun signOutClickHandler() {
        AccountManager.logOut(this@MainActivity)
    }

    override fun onBackPressed() {
        // Back press is ignored
    }

    /**
     * Runs before onCreate, so NotificationHelper preferences must already be readable here. A
     * stored code other than "default" is applied; otherwise the system locale's language is
     * applied, so a locale is always set on the base context.
     */
    override fun attachBaseContext(newBase: Context) {
        var lang = NotificationHelper.getInstance().preferences.getString(AppConstants.LANGUAGE_CODE, "default")
        val languageChanged = lang != "default"
        if (languageChanged) {
            super.attachBaseContext(SystemServiceManager.setLocale(newBase, lang))
        } else {
            lang = Resources.getSystem().configuration.locale.language
            super.attachBaseContext(SystemServiceManager.setLocale(newBase, lang))
        }
    }

    /**
     * Only RESULT_OK results are handled. For request 4854 the extra must deserialize to
     * ActivityNavigation or the cast throws, and only SHOW_HOME_SCREEN leads to finishAll.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug(TAG, "onActivityResult($requestCode,$resultCode)")
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_SPLASH) {
                Logger.debug(TAG, "Result from splash screen")
            } else if (requestCode == 4854 && data != null && data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                val navigate = data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as ActivityNavigation
                Logger.debug(TAG, "onActivityResult() ActivityNavigation = " + navigate.name)
                when (navigate) {
                    ActivityNavigation.SHOW_HOME_SCREEN -> NotificationHelper.getInstance().storage.finishAll()
                    else -> {}
                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the window being created.
        setTheme(R.style.Transparent)

        super.onCreate(savedInstanceState)
        Logger.info(TAG, "MainActivity onCreate!!!!!")
        MainApplication.setMainContext(applicationContext)

        // One-shot flag: it is cleared in preferences before the chooser check runs, so it acts
        // once per time it is set.
        if (NotificationHelper.getInstance().preferences.getBoolean(AppConstants.SHOW_LANGUAGE_CHOOSER, false)) {
            NotificationHelper.getInstance().preferences.putBoolean(AppConstants.SHOW_LANGUAGE_CHOOSER, false, true)
            NotificationHelper.getInstance().storage.isActivityVisible(LanguageChooserFragment::class.java)
        }

        // Extras are the starting bundle, so any intent carrying extras yields a non-null bundle
        // even without a deep link, and it is then not finished by the next check.
        val bundle: Bundle? = getDeepLinkFromIntent(intent, intent.extras)
        // An already running app is only re-entered for a deep link
        if (HomeActivity.getInstance() != null || NotificationHelper.getInstance().currentActivity != null) {
            if (bundle == null) {
                finish()
                return
            }
        }
        // Set only after the early-finish check, so a finished duplicate never replaces the
        // activity already registered.
        NotificationHelper.getInstance().currentActivity = this
        // A bundle without an "action" key falls through to the engine and login checks. In that
        // chain, a started engine or auto-login leads to finishAll, and otherwise the sign-in
        // callback is set and the account is marked logged out.
        if (bundle != null && bundle.get("action") != null) {
            handleAction(bundle)
        } else if (NotificationHelper.getInstance().isStarted) {
            Logger.verbose(TAG, "!!!!!!!!!!!!ENGINE STARTED")
            NotificationHelper.getInstance().storage.finishAll()
        } else {
            NotificationHelper.getInstance().assetManager = applicationContext.assets
            if (AccountManager.isAutoLogin()) {
                Logger.verbose(TAG, "!!!!!!!!!!!!AUTOLOGIN STATE")
                NotificationHelper.getInstance().storage.finishAll()
            } else {
                Logger.verbose(TAG, "!!!!!!!!!!!!CONTINUE STATE" + NotificationHelper.getInstance().preferences.getString(PrefKeys.GCM_REG_ID, "!!!!!NO GCM REG ID"))
                NotificationHelper.getInstance().storage.setLoginCallback(LoginViaNikeNameActivity.Screen.SIGNIN)
                AccountManager.setLoggedOut(true)
            }
        }

        if (isFinishActivityOnResum) {
            finish()
        }

        // Cache trimming and preloading run off the main thread; the receiver is registered back on
        // it, unless the activity is destroyed by then.
        Thread(Runnable {
            ImageLoader.initCache(supportFragmentManager, 0.05f)
            // onReceive runs on the main thread, so the audio reset is handed to the executor
            // instead of running inline.
            val ringToneStateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    MainApplication.getExecutor().execute(AudioStateResetTask)
                }
            }
            runOnUiThread {
                // This block and onDestroy both run on the main thread, so the check cannot
                // interleave with unregistering, and a destroyed activity never registers a
                // receiver it could no longer release.
                if (!isDestroyed) {
                    mRingToneStateReceiver = ringToneStateReceiver
                    registerReceiver(ringToneStateReceiver, IntentFilter("android.media.RINGER_MODE_CHANGED"))
                }
            }

            ZangiConversationManager.preloadConversationViews()
            // Set from the background thread; it makes hardware volume keys adjust the ring stream
            // while this activity is in front.
            volumeControlStream = AudioManager.STREAM_RING

            ZangiConversationManager.preloadBackgrounds()
        }).start()

        // Registered per instance and removed in onDestroy through removeObserver(this).
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.SEND_LOGIN_ACTION) {
            NotificationHelper.getInstance().sendLogin()
        }
    }

    override fun onDestroy() {
        // The receiver is unregistered before super.onDestroy, while the context is still fully
        // valid.
        if (mRingToneStateReceiver != null) {
            unregisterReceiver(mRingToneStateReceiver)
            mRingToneStateReceiver = null
        }
        super.onDestroy()

        Logger.info(TAG, "!!!!! onDestroy")
        // Cleared only if still this instance, so a newer activity that took the slot is not
        // wiped.
        if (this === NotificationHelper.getInstance().currentActivity) {
            NotificationHelper.getInstance().currentActivity = null
        }
        NotificationCenter.removeObserver(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.info(TAG, "MAIN NEW INTENT!!!!!" + intent)

        if (!NotificationHelper.getInstance().isStarted) {
            Logger.info(TAG, "Engine was stopped!!!!!")
        }
        var bundle: Bundle?

        bundle = getDeepLinkFromIntent(intent, if(intent != null )intent.extras else null)

        if (bundle != null) {
            var intentClass: Class<*>? = null
            // An intent naming HomeActivity in the FragmentName extra goes straight to finishAll
            // and skips handleAction, even when it carries an action.
            if (intent != null) intentClass = intent.getSerializableExtra("com.zalrebex.elloapp.FragmentName") as Class<*>?
            if (intentClass != null && intentClass == HomeActivity::class.java) {
                NotificationHelper.getInstance().storage.finishAll()
                Logger.verbose(TAG, "FROM BUNDLE !!!!!")

            } else {
                handleAction(bundle)

            }
        } else if (intent != null && intent.categories != null && intent.categories.contains(Intent.CATEGORY_LAUNCHER)) {
            val screenName = BaseZangiFragment.navigator.getStringById(0)

            if (screenName != null && HomeActivity::class.java.canonicalName != screenName) {
                BaseZangiFragment.navigator.hasPermission(screenName)
            } else {
                NotificationHelper.getInstance().storage.finishAll()
                Logger.verbose(TAG, "FROM BUNDLE 2222222!!!!!")

            }
        } else {
            // Any other intent, including a null one, ends in finishAll.
            NotificationHelper.getInstance().storage.finishAll()

            Logger.verbose(TAG, "FROM BUNDLE 3333333333!!!!!")
        }

    }

    override fun onResume() {
        super.onResume()
        NotificationHelper.getInstance().setResumedActivity(this)
        // Completes the missed-call route deferred by handleAction once no call screen exists. The
        // flag stays set while one remains, so a later resume retries.
        if (fromPush && CallingFragmentActivity.getInstance() == null) {
            NotificationHelper.getInstance().storage.finishAll()
            fromPush = false
        }
    }
}
