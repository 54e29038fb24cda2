package com.zalrebex.zangi.core.utils

import android.app.Activity
import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.database.ContactCache
import com.zalrebex.zangi.core.model.contact.ContactNumber
import java.util.Locale

/**
 * The identity of the signed-in user, number forms, sizes, waveforms and the missed-call counts.
 * Phone numbers are kept as E.164 digits without the plus, parsed against the zip code (country
 * calling code, e.g. "374") of the signed-in identity. A jid is such a number followed by "@" and
 * the server domain.
 */
object AppUtils {

    private const val ZIP_CODE_KEY = "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b"
    private const val DISPLAY_NAME_KEY = "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b"
    private const val MISSED_CALLS_PREFERENCES = "missed_calls"
    private const val MISSED_CALLS_KEY = "missed_call_map"
    private const val WAVEFORM_SIZE = 50

    /** Numbers up to this many digits are service or short codes and are never parsed. */
    private const val SHORT_NUMBER_MAX_LENGTH = 6

    enum class ZangiStatus {
        ZANGI, NOT_ZANGI, INVALID, NOT_CONNECTED
    }

    fun interface ZangiStatusCallback {
        fun onResult(status: ZangiStatus)
    }

    @JvmStatic
    fun getIdentityZipCode(): String =
            ZangiEngine.getInstance().configurationService.getString(ZIP_CODE_KEY, "") ?: ""

    val identityZipCode: String
        @JvmName("identityZipCodeValue")
        get() = getIdentityZipCode()

    @JvmStatic
    fun identityZipCode(): String = getIdentityZipCode()

    @JvmStatic
    fun getCountryCode(): String = getIdentityZipCode()

    @JvmStatic
    fun getDefaultCountryCode(): String = getIdentityZipCode()

    /** The signed-in user's own number (E.164 without plus). */
    @JvmStatic
    @JvmOverloads
    fun getIdentityDisplayName(defaultValue: String? = ""): String? =
            ZangiEngine.getInstance().configurationService.getString(DISPLAY_NAME_KEY, defaultValue)

    /** The own number, or defaultValue while none is stored; non-null when defaultValue is. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : String?> getIdentityDisplayNameOrDefault(defaultValue: T): T {
        val name = getIdentityDisplayName()
        return if (name.isNullOrEmpty()) defaultValue else name as T
    }

    @JvmStatic
    fun getMyNumber(): String = getIdentityDisplayName() ?: ""

    @JvmStatic
    fun getUserNumber(): String = getMyNumber()

    /**
     * The number in E.164 without the plus, or null when it can't be parsed. A number without a
     * plus is read as a national number of the zip code's country. With allowInvalid, a number
     * that parses but is not a possible number of its country is still returned.
     */
    @JvmStatic
    fun parsePhoneNumberWithoutPlus(number: String?, zipCode: String?, allowInvalid: Boolean): String? {
        if (number.isNullOrBlank()) {
            return null
        }
        val cleaned = number.trim().replace(Regex("[\\s\\-().]"), "")
        if (!cleaned.matches(Regex("\\+?\\d+"))) {
            return null
        }
        if (isShortNumber(cleaned)) {
            return cleaned.removePrefix("+")
        }
        val util = PhoneNumberUtil.getInstance()
        val region = zipCode?.removePrefix("+")?.toIntOrNull()?.let { util.getRegionCodeForCountryCode(it) } ?: "ZZ"
        return try {
            val local = util.parse(cleaned, region)
            // a number kept in its international form without the plus (a call's remote user) is read as such
            val parsed = if (cleaned.startsWith("+") || util.isValidNumber(local)) local
                else runCatching { util.parse("+$cleaned", "ZZ") }.getOrNull()?.takeIf { util.isValidNumber(it) } ?: local
            if (!allowInvalid && !util.isPossibleNumber(parsed)) {
                null
            } else {
                util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).removePrefix("+")
            }
        } catch (e: NumberParseException) {
            // A number with neither a plus nor a known zip code lands here too
            if (allowInvalid) cleaned.removePrefix("+") else null
        }
    }

    @JvmStatic
    fun formatNumber(number: String?, zipCode: String?, allowInvalid: Boolean): String? =
            parsePhoneNumberWithoutPlus(number, zipCode, allowInvalid)

    @JvmStatic
    fun normalizePhoneNumber(number: String?, zipCode: String?, allowInvalid: Boolean): String? =
            parsePhoneNumberWithoutPlus(number, zipCode, allowInvalid)

    /** As parsePhoneNumberWithoutPlus, but a number that can't be parsed is kept as given. */
    @JvmStatic
    fun normalizeNumber(number: String?, zipCode: String?, allowInvalid: Boolean): String =
            parsePhoneNumberWithoutPlus(number, zipCode, allowInvalid) ?: number ?: ""

    /**
     * The key form of a number or jid: the server domain dropped, and for a phone number every
     * character but the digits. An e-mail or nickname is returned as it is.
     */
    @JvmStatic
    fun normalizeNumber(number: String?): String? {
        val value = stripServerDomain(number) ?: return null
        return if (value.matches(Regex("[+\\d\\s\\-().]+"))) value.replace(Regex("\\D"), "") else value
    }

    /** "37499123456@msg.example" gives "37499123456". */
    @JvmStatic
    fun stripServerDomain(jid: String?): String? {
        if (jid == null) {
            return null
        }
        val at = jid.indexOf('@')
        return if (at >= 0) jid.substring(0, at) else jid
    }

    @JvmStatic
    fun getNumberFromJid(jid: String?): String? = stripServerDomain(jid)

    @JvmStatic
    fun getUsernameFromJid(jid: String?): String? = stripServerDomain(jid)

    @JvmStatic
    fun extractNumber(jid: String?): String? = stripServerDomain(jid)

    /**
     * A phone number with one leading plus; anything that is not a number is left as it is, and no
     * number gives "" (ChatMessageUtils splits the result of a message's absent msgInfo).
     */
    @JvmStatic
    fun toPhoneWithPlus(number: String?): String? {
        val value = stripServerDomain(number) ?: return ""
        if (!value.matches(Regex("\\+?\\d+"))) {
            return value
        }
        return "+" + value.removePrefix("+")
    }

    @JvmStatic
    fun stripPlusPrefix(number: String?, zipCode: String?): String? {
        if (number == null || !number.startsWith("+")) {
            return number
        }
        return parsePhoneNumberWithoutPlus(number, zipCode, true) ?: number.substring(1)
    }

    @JvmStatic
    fun isShortNumber(number: String?): Boolean {
        if (number == null) {
            return false
        }
        val digits = number.removePrefix("+")
        return digits.isNotEmpty() && digits.length <= SHORT_NUMBER_MAX_LENGTH && digits.all { it.isDigit() }
    }

    /**
     * INVALID when the number can't be parsed, ZANGI when a known contact number of the app's
     * users, else NOT_ZANGI. The callback runs on the activity's UI thread when one is given.
     */
    @JvmStatic
    fun checkZangiStatus(number: String?, callback: ZangiStatusCallback, activity: Activity?) {
        val parsed = parsePhoneNumberWithoutPlus(number, getIdentityZipCode(), false)
        val status = when {
            parsed.isNullOrEmpty() -> ZangiStatus.INVALID
            ContactCache.findNumber(parsed, null)?.isZangi == 1 -> ZangiStatus.ZANGI
            else -> ZangiStatus.NOT_ZANGI
        }
        if (activity != null) {
            activity.runOnUiThread { callback.onResult(status) }
        } else {
            callback.onResult(status)
        }
    }

    @JvmStatic
    fun getIdentityUsername(): String? = UserAccount.username

    @JvmStatic
    fun getCurrentRegisteredUserId(): String = getIdentityDisplayName() ?: ""

    @JvmStatic
    fun formatPhoneNumber(number: String?, zipCode: String?, allowInvalid: Boolean): String? =
            formatNumber(number, zipCode, allowInvalid)

    @JvmStatic
    fun stripJid(jid: String?): String? = stripServerDomain(jid)

    /** The number of a message sender as shown: with a plus. */
    @JvmStatic
    fun formatDisplayNumber(from: String?): String? = toPhoneWithPlus(from)

    /** A typed number in the app's form, or the digits as typed when it can't be parsed. */
    @JvmStatic
    fun toZangiNumber(number: String?, countryCode: String?): String? =
            parsePhoneNumberWithoutPlus(number, countryCode, false)
                    ?: number?.replace(Regex("\\D"), "")

    @JvmStatic
    fun parseNumberDigits(number: String?, zipCode: String?): String? =
            parsePhoneNumberWithoutPlus(number, zipCode, true)

    /** The first known contact number among the e-mails, then the phone numbers. */
    @JvmStatic
    fun resolveContactNumber(emails: List<String>?, phones: List<String>?, allowInvalid: Boolean): ContactNumber? {
        emails?.forEach { email -> ContactCache.findNumber(null, email)?.let { return it } }
        phones?.forEach { phone ->
            val key = parsePhoneNumberWithoutPlus(phone, getIdentityZipCode(), allowInvalid) ?: phone
            ContactCache.findNumber(key, null)?.let { return it }
        }
        return null
    }

    /** "1.5 MB" style, with units of 1024. */
    @JvmStatic
    fun formatByteSize(size: Long): String = formatByteSizeDouble(size.toDouble())

    @JvmStatic
    fun formatByteSizeDouble(size: Double): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = if (size < 0) 0.0 else size
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) String.format(Locale.US, "%d %s", value.toLong(), units[unit])
        else String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** The language code the back end takes: the two-letter form, "zh" kept with its script. */
    @JvmStatic
    fun normalizeLanguage(language: String?): String {
        val lang = language?.lowercase(Locale.US) ?: return "en"
        val base = lang.substringBefore('_').substringBefore('-')
        return when (base) {
            "iw" -> "he"
            "in" -> "id"
            "ji" -> "yi"
            else -> base
        }
    }

    @JvmStatic
    fun getEmptyWaveform(): ByteArray = ByteArray(WAVEFORM_SIZE)

    /** The waveform a voice message carries in its info, as the sender wrote it to JSON. */
    @JvmStatic
    fun decodeWaveform(msgInfo: String?): ByteArray {
        if (msgInfo.isNullOrEmpty()) {
            return getEmptyWaveform()
        }
        return try {
            ObjectMapper().readValue(msgInfo, ByteArray::class.java) ?: getEmptyWaveform()
        } catch (e: Exception) {
            Logger.error("AppUtils", "Cannot read waveform: " + e.message)
            getEmptyWaveform()
        }
    }

    /** The missed calls counted per number since the recent list was last seen. */
    @JvmStatic
    fun loadMissedCallMap(context: Context): MutableMap<String, Int> {
        val json = context.getSharedPreferences(MISSED_CALLS_PREFERENCES, Context.MODE_PRIVATE)
                .getString(MISSED_CALLS_KEY, null) ?: return HashMap()
        return Gson().fromJson(json, object : TypeToken<HashMap<String, Int>>() {}.type) ?: HashMap()
    }

    @JvmStatic
    fun saveMissedCallMap(map: Map<String, Int>, context: Context) {
        context.getSharedPreferences(MISSED_CALLS_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(MISSED_CALLS_KEY, Gson().toJson(map)).apply()
    }
}
