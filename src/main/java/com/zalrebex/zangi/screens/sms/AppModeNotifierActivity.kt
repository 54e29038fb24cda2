package com.zalrebex.zangi.screens.sms

import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.api.SettingsStore
import com.zalrebex.zangi.core.services.impl.ChatDatabase
import com.zalrebex.zangi.core.services.impl.SignalingService
import com.zalrebex.zangi.managers2.ScreenNavigator

/**
 * Base class of the app's activities. Foreground and background changes are seen by
 * ActivityTracker through the activity lifecycle, so every screen built on this class takes part.
 */
open class AppModeNotifierActivity : AppCompatActivity() {

    val engine: NotificationHelper
        get() = NotificationHelper.getInstance()

    val configurationService: SettingsStore
        get() = engine.configurationService

    val storageService: ChatDatabase
        get() = engine.storageService

    val screenService: ScreenNavigator
        get() = engine.screenService

    val signallingService: SignalingService
        get() = engine.signallingService

    /** Keys go to processKeyDown first; a key it does not take gets the default handling. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return processKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    /** A screen's own key handling; true when it took the key. */
    open fun processKeyDown(keyCode: Int, event: KeyEvent?): Boolean = false

    /** The user acts on this screen, so the online status is sent (or kept until signed in). */
    fun userIsOnline() {
        engine.messagingService.connect()
    }
}
