/*
 * Passes app visibility changes from the activity tracker to the engine, marking it as in the
 * background or foreground; MainApplication registers it in onCreate.
 */
package com.zalrebex.zangi

import android.app.Activity
import com.zalrebex.zangi.core.utils.ActivityTracker.ActivityListener
import com.zalrebex.zangi.core.utils.Logger

class AppForegroundListener : ActivityListener {

    override fun onBecameBackground2(activity: Activity) {
        Logger.i(MainApplication.getTag(), "onBecameBackground()")
        ZangiEngine.getInstance().setAppInBackground(true)
    }

    override fun onBecameForeground2(activity: Activity) {
        Logger.i(MainApplication.getTag(), "onBecameForeground() start app")
        ZangiEngine.getInstance().setAppInBackground(false)
    }
}
