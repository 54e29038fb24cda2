/*
 * Reads account values afresh on every access: the current profile from the engine's profile
 * service, and username, identity email, restore email and device language from the configuration
 * service, with empty text as the default. Nothing is cached in the object. The get-functions and
 * @JvmName getters give Java callers separate method names for the same values.
 */
package com.zalrebex.zangi.core.utils

import android.content.res.Resources
import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile

object UserAccount {
    val profile: Profile?
        get() {
            return ZangiEngine.getInstance().zangiProfileService.currentProfile
        }

    val username: String?
        @JvmName("usernameValue")
        get() {
            return ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        }

    val identityEmail: String
        @JvmName("identityEmailValue")
        get() {
            return ZangiEngine.getInstance().configurationService.getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "")
        }

    val deviceLanguage: String
        get() {
            var lan = ZangiEngine.getInstance().configurationService.getString("FIRST_DIVICE_LANGUAHE.com.beint.zangi.core.c.b", "")
            // The first read with no stored value saves the system locale's language, so later
            // reads return that language even after the system locale changes.
            if (TextUtils.isEmpty(lan)) {
                lan = Resources.getSystem().configuration.locale.language
                ZangiEngine.getInstance().configurationService.putString("FIRST_DIVICE_LANGUAHE.com.beint.zangi.core.c.b", lan, true)
            }
            return lan
        }

    val restoreEmail: String?
        @JvmName("restoreEmailValue")
        get() {
            return ZangiEngine.getInstance().configurationService.getString("USER_EMAIL_IF_NEEDED_FOR_RESTORE_PASSWORD", "")
        }

    val hasProfileName: Boolean
        @JvmName("hasProfileNameValue")
        get() {
            // A missing profile, or a null or empty first name, gives false.
            return !TextUtils.isEmpty(profile?.firstName)
        }

    val hasIdentity: Boolean
        @JvmName("hasIdentityValue")
        get() {
            // identityEmail defaults to empty, so an unset key reads as no identity.
            return !identityEmail.isEmpty()
        }

    fun getUsername(): String? = username

    fun getIdentityEmail(): String = identityEmail

    fun getRestoreEmail(): String? = restoreEmail

    fun hasIdentity(): Boolean = hasIdentity

    fun hasProfileName(): Boolean = hasProfileName

    fun setRestoreEmail(newEmail: String?) {
        ZangiEngine.getInstance().configurationService.putString("USER_EMAIL_IF_NEEDED_FOR_RESTORE_PASSWORD", newEmail, true)
    }
}
