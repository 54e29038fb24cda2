package com.zalrebex.zangi.utils

import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.ChatMember
import java.util.Comparator
import java.util.Locale
import java.util.regex.Pattern

/**
 * Order: own member first, then display names starting with "+", then numeric names, then the rest
 * by default-locale uppercase comparison.
 */
class ChatMemberComparator: Comparator<ChatMember> {
    private val ownUsername = NotificationHelper.getInstance().settingsStore.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")

    /**
     * Matches an optional sign, digits and an optional decimal part, e.g. "-12.5", ".5" or "42",
     * but not "12.".
     */
    private val numberPatternText = "[-+]?\\d*\\.?\\d+"
    private var numberPattern = Pattern.compile(numberPatternText)

    private fun isNumeric(s: String): Boolean {
        return numberPattern.matcher(s).matches()
    }

    private fun eitherIsNumeric(s1: String, s2: String): Boolean {
        return isNumeric(s1) || isNumeric(s2)
    }

    override fun compare(str1: ChatMember, str2: ChatMember): Int {
        if (str2.memberJid.startsWith(ownUsername)) {
            return 1;
        }

        if (str1.memberJid.startsWith(ownUsername)) {
            return -1;
        }

        if (str2.displayName.toString().startsWith("+") && !str1.displayName.toString().startsWith("+")) {
            return -1;
        }

        if (str1.displayName.toString().startsWith("+") && !str2.displayName.toString().startsWith("+")) {
            return 1;
        }

        if (isNumeric(str2.displayName.toString())) {
            if (isNumeric(str1.displayName.toString())) {
                // Two numeric names are compared by their first character only. Otherwise str1
                // sorts first.
                if (str1.displayName[0] > str2.displayName[0]) {
                    return 1;
                }
                if (str1.displayName[0] == str2.displayName[0]) {
                    return 0;
                }
            }

            return -1;
        }

        return if (eitherIsNumeric(str1.displayName.toString(), str2.displayName.toString())) {
            if (isNumeric(str1.displayName.toString())) {
                1
            } else {
                -1
            }
        } else {
            str1.displayName.toString().uppercase(Locale.getDefault()).compareTo(str2.displayName.toString().uppercase(Locale.getDefault()))
        }
    }
}
