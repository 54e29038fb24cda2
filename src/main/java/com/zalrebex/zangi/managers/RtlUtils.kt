/*
 * Caches two layout-direction flags in memory, each loaded on first read: switch-to-left from the
 * chat database and RTL from the is_rtl boolean resource. The setters overwrite the cache.
 * setSwitchToLeft also passes the value to the chat database as a string, and setRtl keeps it only
 * in memory.
 */
package com.zalrebex.zangi.managers

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.Constants

object RtlUtils {

    private var switchToLeft: Boolean? = null
    private var rtl: Boolean? = null

    val isSwitchToLeft: Boolean
        get() {
            if (switchToLeft == null) {
                switchToLeft = ZangiEngine.getInstance().getChatDatabase().getBoolean(
                    Constants.SWITCH_TO_LEFT, false
                )
            }
            return switchToLeft!!
        }

    val isRtl: Boolean
        get() {
            if (rtl == null) {
                val resources = MainApplication.getMainContext().resources
                // Without resources, RTL is cached as false and not looked up again.
                rtl = resources != null && resources.getBoolean(R.bool.is_rtl)
            }
            return rtl!!
        }

    fun setSwitchToLeft(switchToLeft: Boolean) {
        this.switchToLeft = switchToLeft
        ZangiEngine.getInstance().getChatDatabase().setGroupAvatar(Constants.SWITCH_TO_LEFT, switchToLeft.toString())
    }

    fun setRtl(rtl: Boolean) {
        this.rtl = rtl
    }
}
