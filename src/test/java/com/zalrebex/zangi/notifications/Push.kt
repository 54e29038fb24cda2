package com.zalrebex.zangi.notifications

import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zalrebex.zangi.SignedInApp
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.host.engine.EngineStandIn
import com.zalrebex.zangi.alarm.RegistrationIntentService
import com.zalrebex.zangi.alarm.ZGcmListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: what the push platform hands the app's messaging service, and the services the app starts for it. */
object Push {
    /** A new token from the platform; the registration service that the app starts for it runs. */
    fun newToken(token: String) {
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))
    }

    /** A data push with these fields, as the platform delivers it. */
    fun receive(vararg fields: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m" + System.nanoTime())
        fields.forEach { (key, value) -> intent.putExtra(key, value) }
        deliver(intent)
    }

    /** The user leaves the app (every activity on screen stops) and its 90 s background window is over: the engine signs out, as pushes expect. */
    fun appInBackground() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.runOnMainSync {
            val monitor = ActivityLifecycleMonitorRegistry.getInstance()
            for (stage in listOf(Stage.RESUMED, Stage.PAUSED, Stage.STARTED)) {
                monitor.getActivitiesInStage(stage).forEach { instrumentation.callActivityOnStop(it) }
            }
        }
        RegistrationService.getBackgroundTime().set(System.currentTimeMillis() - 91_000)
        SignedInApp.settleUntil(10_000) { !EngineStandIn.isRegistered() }
        check(!EngineStandIn.isRegistered()) { "the backgrounded app stayed registered" }
    }

    private fun deliver(intent: Intent) {
        Robolectric.buildService(ZGcmListener::class.java).create().get().handleIntent(intent)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.filter { it.component?.className == RegistrationIntentService::class.java.name }
            .forEach { Robolectric.buildService(RegistrationIntentService::class.java, it).create().startCommand(0, 1) }
    }
}
