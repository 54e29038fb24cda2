/*
 * Lists two SMS screen kinds; the enum carries no data of its own.
 */
package com.zalrebex.zangi.screens.sms

enum class SmsScreenType {
    SMS_TAB,
    FORWARD_SCREEN
}
