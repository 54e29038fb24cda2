package com.zalrebex.zangi.screens.sms.gallery.imageedit

import com.zalrebex.zangi.managers2.ScreenNavigator
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * An activity whose end can be watched: work started for it (CropImageView.startBackgroundJob)
 * registers here and is stopped when the activity is destroyed.
 */
open class MonitoredActivity : AppModeNotifierActivity() {

    interface LifeCycleListener {
        fun onActivityDestroyed(activity: MonitoredActivity)
    }

    private val listeners = ArrayList<LifeCycleListener>()

    fun addLifeCycleListener(listener: LifeCycleListener) {
        synchronized(listeners) { if (!listeners.contains(listener)) listeners.add(listener) }
    }

    fun removeLifeCycleListener(listener: LifeCycleListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    override fun onDestroy() {
        super.onDestroy()
        val current = synchronized(listeners) { ArrayList(listeners) }
        for (listener in current) {
            listener.onActivityDestroyed(this)
        }
    }
}
