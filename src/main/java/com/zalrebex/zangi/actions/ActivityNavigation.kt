package com.zalrebex.zangi.actions

/**
 * Where the app goes once an activity finishes; passed as a serializable extra.
 */
enum class ActivityNavigation {
    SHOW_HOME_SCREEN,
    SHOW_CONTACT,
    SHOW_CHAT,
    VIRTUAL_NETWORK_SIGN_IN,
    SHOW_SERVICES_FRAGMENT
}
