package com.zalrebex.zangi.core.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Counts the started activities of the app: the app comes to the foreground when the first one
 * starts and goes to the background when the last one stops. Listeners hear both changes.
 */
class ActivityTracker private constructor() : Application.ActivityLifecycleCallbacks {

    interface ActivityListener {
        fun onBecameForeground2(activity: Activity)
        fun onBecameBackground2(activity: Activity)
    }

    private val listeners = ArrayList<ActivityListener>()
    private var startedCount = 0

    val isInBackground: Boolean
        get() = startedCount == 0

    fun addListener(listener: ActivityListener) {
        synchronized(listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    private fun copyOfListeners(): List<ActivityListener> = synchronized(listeners) { ArrayList(listeners) }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1) {
            copyOfListeners().forEach { it.onBecameForeground2(activity) }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount > 0) {
            startedCount--
            if (startedCount == 0) {
                copyOfListeners().forEach { it.onBecameBackground2(activity) }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var instance: ActivityTracker? = null

        /** The tracker of the application, registered with it on the first call. */
        @JvmStatic
        fun get(application: Application): ActivityTracker {
            synchronized(this) {
                return instance ?: ActivityTracker().also {
                    instance = it
                    application.registerActivityLifecycleCallbacks(it)
                }
            }
        }

        /** The tracker, once the application has made it; throws before that. */
        @JvmStatic
        fun getInstance(context: Context?): ActivityTracker {
            instance?.let { return it }
            val application = context?.applicationContext as? Application
                    ?: throw IllegalStateException("ActivityTracker is not initialised")
            return get(application)
        }
    }
}
