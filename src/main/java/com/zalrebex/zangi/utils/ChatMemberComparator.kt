/*
 * Orders chat members for a list, with the signed-in user first. Next come ordinary names sorted
 * case-insensitively, then fully numeric names grouped by their first character, and last names
 * that start with "+". compare returns negative when member1 should come first.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.ChatMember
import java.util.Comparator
import java.util.Locale
import java.util.regex.Pattern

class ChatMemberComparator: Comparator<ChatMember> {
    private val ownUsername = NotificationHelper.getInstance().settingsStore.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")

    private val numberPatternText = "[-+]?\\d*\\.?\\d+"
    /**
     * The pattern allows an optional sign, digits, an optional decimal point and at least one
     * digit. matches() needs the whole string, so "12.5", "-3" and ".5" count as numeric, while
     * "1." and "12a" do not.
     */
    private var numberPattern = Pattern.compile(numberPatternText)

    private fun isNumeric(s: String): Boolean {
        return numberPattern.matcher(s).matches()
    }

    private fun eitherIsNumeric(s1: String, s2: String): Boolean {
        return isNumeric(s1) || isNumeric(s2)
    }

    override fun compare(member1: ChatMember, member2: ChatMember): Int {
        if (member2.memberJid.startsWith(ownUsername)) {
            return 1;
        }

        if (member1.memberJid.startsWith(ownUsername)) {
            return -1;
        }

        // A name starting with "+" sorts after any name that does not.
        if (member2.displayName.toString().startsWith("+") && !member1.displayName.toString().startsWith("+")) {
            return -1;
        }

        if (member1.displayName.toString().startsWith("+") && !member2.displayName.toString().startsWith("+")) {
            return 1;
        }

        if (isNumeric(member2.displayName.toString())) {
            if (isNumeric(member1.displayName.toString())) {
                // Two numeric names are compared by their first character only. Otherwise member1
                // sorts first.
                if (member1.displayName[0] > member2.displayName[0]) {
                    return 1;
                }
                if (member1.displayName[0] == member2.displayName[0]) {
                    return 0;
                }
            }

            return -1;
        }

        // Here member2 is not numeric, so a numeric member1 sorts after it and a non-numeric
        // member1 goes to the name comparison below.
        return if (eitherIsNumeric(member1.displayName.toString(), member2.displayName.toString())) {
            if (isNumeric(member1.displayName.toString())) {
                1
            } else {
                -1
            }
        } else {
            // Uppercasing both names in the default locale makes "bob" and "Bob" compare equal.
            member1.displayName.toString().uppercase(Locale.getDefault()).compareTo(member2.displayName.toString().uppercase(Locale.getDefault()))
        }
    }
}
