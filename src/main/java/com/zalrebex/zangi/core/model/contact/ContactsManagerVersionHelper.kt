/*
 * Keeps the engine version stored for a contact number in the message repository up to date, and
 * compares dotted version strings. getMaxVersion does the comparison, and both
 * isContactNumberVersionHigher overloads rely on it.
 */
package com.zalrebex.zangi.core.model.contact

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.runOnBackgroundThread

object ContactsManagerVersionHelper {

    fun changeContactNumberEngineVersion(number: String, email: String, engineVersion: String) {
        // An empty number or version leaves the repository untouched; an empty email is passed
        // through.
        if (number == "" || engineVersion == "") {
            return
        }
        val conversation: Conversation? = ZangiEngine.getInstance().messageRepository.getConversation(number)
        if (conversation != null) {
            // The cached conversation's contactNumber is updated alongside the repository call, so
            // readers of that object see the new version.
            conversation.contactNumber?.engineVersion = engineVersion
        }
        ZangiEngine.getInstance().messageRepository.updateContactInfo(engineVersion, number, email)
    }

    fun changeContactNumberEngineVersionAsync(number: String, engineVersion: String) {
        // Runs on a background thread and always passes an empty email.
        runOnBackgroundThread { ContactsManagerVersionHelper.changeContactNumberEngineVersion(number, "", engineVersion) }
    }

    /**
     * Splits on "." and parses the first three parts as ints, ignoring any extra parts. Fewer than
     * three parts throws IndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException. Major, minor and build are compared in that order, and equal versions
     * return version1. For example, "1.10.0" against "1.9.5" returns "1.10.0", since 10 > 9.
     */
    fun getMaxVersion(version1: String, version2: String): String {
        val v1 = version1.split(".")
        val v2 = version2.split(".")
        val major1 = Integer.parseInt(v1[0])
        val major2 = Integer.parseInt(v2[0])
        val minor1 = Integer.parseInt(v1[1])
        val minor2 = Integer.parseInt(v2[1])
        val build1 = Integer.parseInt(v1[2])
        val build2 = Integer.parseInt(v2[2])
        if (major1 < major2) {
            return version2
        } else if (major1 > major2) {
            return version1
        } else {
            if (minor1 < minor2) {
                return version2
            } else if (minor1 > minor2) {
                return version1
            } else {
                if (build1 < build2) {
                    return version2
                } else if (build1 > build2) {
                    return version1
                } else {
                    return version1
                }
            }
        }
    }

    fun isContactNumberVersionHigher(number: String, engineVersion: String): Boolean {
        // Looks up the stored ContactNumber; a null result yields false.
        return isContactNumberVersionHigher(ZangiEngine.getInstance().messageRepository.getContactNumber(number), engineVersion)
    }

    fun isContactNumberVersionHigher(n: ContactNumber?, engineVersion: String): Boolean {
        // True only when the stored version is strictly higher: the max then differs from
        // engineVersion. Stored "2.0.0" against "1.9.9" gives true, while equal versions give
        // false.
        return if (n != null && !n.engineVersion.isNullOrEmpty()) {
            getMaxVersion(
                    n.engineVersion ?: "",
                        engineVersion
                    ) != engineVersion
        } else false
    }
    
}
