package com.zalrebex.zangi.notifications

import android.content.Intent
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

    private fun deliver(intent: Intent) {
        Robolectric.buildService(ZGcmListener::class.java).create().get().handleIntent(intent)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.filter { it.component?.className == RegistrationIntentService::class.java.name }
            .forEach { Robolectric.buildService(RegistrationIntentService::class.java, it).create().startCommand(0, 1) }
    }
}
