package com.zalrebex.zangi.core.Signaling

/**
 * One entry of the engine's user status list: the user's last activity and engine version.
 */
class SignalingUserInfo : SignalingBase() {
    var activity: Activity? = null
    var engineVersion: String? = null

    /** number may carry "@host/resource"; status is the engine's text, such as "unavailable". */
    class Activity {
        var number: String? = null
        var status: String? = null
        var lastActivity: Long? = null
    }
}
