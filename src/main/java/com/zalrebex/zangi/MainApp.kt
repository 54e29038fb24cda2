/*
 * Runs process start-up for the application. Storage directories, file helpers and start-up tasks
 * are set up on the main thread, plus the contact cache and conversation change listener for an
 * auto-login account. StartEngineTask then finishes the work on a new background thread. When a
 * saved screen density differs from a new one, the app stores the new value, finishes the home and
 * base activities and kills the process.
 */
package com.zalrebex.zangi

import android.content.res.Configuration
import android.os.Build
import android.os.Process
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.services.impl.ChatDatabase
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.services.impl.ZangiNetworkService
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier
import com.zalrebex.zangi.emojies.Emoji
import com.zalrebex.zangi.managers.AccountManager
import com.zalrebex.zangi.managers.AppStartupTasks
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.ConversationChangeListener
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.utils.UiHelper
import com.bumptech.glide.Glide

class MainApp : MainApplication() {

    override fun onCreate() {
        super.onCreate()
        // getExternalFilesDir can return null, and in that case a null path is passed on.
        StoragePaths.initDirectories(getExternalFilesDir("elloapp")?.path)
        FileUtils.initialize()
        AppStartupTasks.runStartupTasks()
        if (AccountManager.isAutoLogin()) {
            ContactCache.initialize()
        }

        AppStartupTasks.checkPermissionsAndSync()

        // The result is discarded; the call is made only for its side effects at start-up.
        Emoji.replaceEmoji("some text", null, UiHelper.dpToPxInt(25), false)
        if (AccountManager.isAutoLogin()) {
            ChatDatabase.getInstance().addChangeListener(ConversationChangeListener)
            // Read only for the getter's side effects; the value is dropped.
            ChatDatabase.getInstance().allConversations
        }
        // A plain thread lets onCreate return without waiting for network and engine start-up.
        Thread(StartEngineTask).start()
    }

    /**
     * Task that starts Engine, subscribers and managers
     */
    private object StartEngineTask : Runnable {
        override fun run() {
            // Naming the object forces its initialization; nothing else is done with it.
            ContactChangeNotifier
            Logger.info(MainApplication.tag, "MainApplication want to start engine")
            ZangiNetworkService.start()
            ZangiEngine.getInstance().coreService.initialize()
            ZangiEngine.refreshNotifications()
            ContactsManagerHelper.registerReceivers()
            Logger.info(MainApplication.tag, "Z_ENGINE TRY TO START")
            // The network service, core service, notifications and contact receivers start for
            // every user; the engine and its services start only for an auto-login account.
            if (AccountManager.isAutoLogin()) {
                Logger.info(MainApplication.tag, "Z_ENGINE USER WAS LOGGED IN STARTING FULL ENGINE")
                ZangiEngine.getInstance().startEngine()
                ZangiEngine.getInstance().startServices()
            } else {
                Logger.info(MainApplication.tag, "Z_ENGINE USER WAS NOT LOGGED IN, PARTIAL START")
            }
            // Each property is read once and discarded, so its getter runs here on the background
            // thread.
            DrawableCache.editedMessageBitmap
            DrawableCache.statusSeenBitmap
            DrawableCache.statusSentBitmap
            DrawableCache.whiteStatusSentBitmap
            DrawableCache.statusDeliveredBitmap
            DrawableCache.statusEmptyBitmap
            // Glide.with initializes Glide's singleton on first use; the returned RequestManager
            // is unused.
            Glide.with(MainApplication.context)
            ZangiEngine.getInstance().messagingService.resumePendingTasks()
            Logger.clearOversizedLogs()
            Logger.deleteTomorrowLog()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Configuration.densityDpi exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val dpi = ZangiEngine.getInstance().configurationService.getInt("screen_resolution", 0)
            // When no value was saved yet (default 0), the current density is only stored. A
            // changed density is stored before the process dies, and the next start reads it.
            if (dpi == 0) {
                ZangiEngine.getInstance().configurationService.putInt("screen_resolution", newConfig.densityDpi, true)
            } else if (dpi != newConfig.densityDpi) {
                ZangiEngine.getInstance().configurationService.putInt("screen_resolution", newConfig.densityDpi, true)
                if (null != HomeActivity.getInstance()) HomeActivity.getInstance().finish()
                BaseFragmentActivity.sInstance?.finish()
                // killProcess ends the process at once, so super.onConfigurationChanged below runs
                // only when the density was unset or unchanged.
                Process.killProcess(Process.myPid())
            }
        }
        super.onConfigurationChanged(newConfig)
    }
}
