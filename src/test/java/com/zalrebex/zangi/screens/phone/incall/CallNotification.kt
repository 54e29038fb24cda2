/*
 * Puts the app in the background with a call ringing and captures the ForegroundService that shows
 * the ringing notification. ringInTheBackground resets EngineStandIn, signs up, registers and
 * signs in BOB, pauses every resumed activity and stops every paused or started one, then has BOB
 * call. It collects service starts until one carries STARTFOREGROUND_ACTION, checks that it
 * targets ForegroundService and builds that service from it into service. tap relies on that
 * service: it inflates the last foreground notification and clicks one of its buttons.
 */
package com.zalrebex.zangi.screens.phone.incall

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.host.backend.BackendServer
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.services.call_service_forground.ForegroundService
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** A call that comes in while the app is in the background rings in a notification with Answer and Decline. */
abstract class CallNotification {

    protected val app = RuntimeEnvironment.getApplication()

    /** Signs up, leaves the app (every screen stopped) and lets Bob call; returns the call id. */
    protected fun ringInTheBackground(nickname: String): String {
        EngineStandIn.reset()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        SignedInApp.signUp(nickname)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        BackendServer.register(BOB, "Bob", "Stone")
        EngineStandIn.signIn(BOB)
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        // Pausing comes before stopping, as the lifecycle requires; the stage lists are read after
        // the pauses, so the activities just paused are stopped as well.
        monitor.getActivitiesInStage(Stage.RESUMED).forEach { instrumentation.callActivityOnPause(it) }
        (monitor.getActivitiesInStage(Stage.PAUSED) + monitor.getActivitiesInStage(Stage.STARTED)).forEach { instrumentation.callActivityOnStop(it) }
        SignedInApp.settle(2)
        val id = EngineStandIn.call(BOB, false)
        val started = mutableListOf<Intent>()
        // Each round drains nextStartedService until it returns null; the starts are kept in
        // started because reading them consumes them.
        SignedInApp.settleUntil { started += generateSequence { shadowOf(app).nextStartedService }; started.any { it.action == "STARTFOREGROUND_ACTION" } }
        val start = started.first { it.action == "STARTFOREGROUND_ACTION" }
        assertEquals(ForegroundService::class.java.name, start.component!!.className)
        // The start is only recorded, not run, so the service is built from the captured intent
        // and onCreate and onStartCommand (flags 0, startId 1) are run on it to post the
        // notification.
        service = Robolectric.buildService(ForegroundService::class.java, start).create().startCommand(0, 1).get()
        return id
    }

    /**
     * This is set only by ringInTheBackground, so tap must not be called before it.
     */
    protected lateinit var service: ForegroundService

    /** Taps the button [buttonId] of the notification that the foreground service shows. */
    protected fun tap(buttonId: Int) {
        val shown: Notification = shadowOf(service).lastForegroundNotification
        // contentView is a RemoteViews; apply inflates it into real views under a FrameLayout so
        // that its buttons can be clicked.
        val views = shown.contentView.apply(app, FrameLayout(app))
        views.findViewById<View>(buttonId).performClick()
        SignedInApp.settle()
    }

    companion object {
        const val BOB = "37491000666"
        /**
         * These are compared with notification ids; the answer test expects IN_CALL in the
         * STOPFOREGROUND_NOTIFICATION_ID extra of the in-call foreground start.
         */
        const val RINGING = 19833892
        const val IN_CALL = 19833898
    }
}
