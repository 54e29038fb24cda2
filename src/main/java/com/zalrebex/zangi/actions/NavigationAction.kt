/*
 * Enumerates the navigation targets the app can act on, each paired with an integer code from 0 to
 * 9 in declaration order.
 */
package com.zalrebex.zangi.actions

enum class NavigationAction(value: Int) {
        ACTION_NONE(0),
        ACTION_RESTORE_LAST_STATE(1),
        ACTION_SHOW_AVSCREEN(2),
        ACTION_SHOW_CONTSHARE_SCREEN(3),
        ACTION_SHOW_SMS(4),
        ACTION_SHOW_CHAT_SCREEN(5),
        ACTION_SHOW_HOME1_SCREEN(6),
        ACTION_SHOW_MISSED_CALL(7),
        ACTION_SHOW_VIRTUAL_NETWORK_SCREEN(8),
        ACTION_SHOW_SERVICES_SCREEN(9)
    }
