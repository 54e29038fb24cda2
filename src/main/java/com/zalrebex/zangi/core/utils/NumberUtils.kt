package com.zalrebex.zangi.core.utils

/**
 * The number helpers under the names the conversation manager uses; the rules are
 * AppUtils'.
 */
object NumberUtils {

    @JvmStatic
    fun getIdentityZipCode(): String = AppUtils.getIdentityZipCode()

    @JvmStatic
    fun parsePhoneNumberWithoutPlus(number: String?, zipCode: String?, allowInvalid: Boolean): String? =
            AppUtils.parsePhoneNumberWithoutPlus(number, zipCode, allowInvalid)

    @JvmStatic
    fun phoneWithPlus(number: String?): String? = AppUtils.toPhoneWithPlus(number)
}
