package com.zalrebex.zangi.core.utils

/**
 * The number and size helpers under the names the contact screens and message items use; the
 * rules are AppUtils'.
 */
object ZangiEngineUtils {

    @JvmStatic
    fun getZipCode(): String = AppUtils.getIdentityZipCode()

    @JvmStatic
    fun parsePhoneNumberWithoutPlus(number: String?, zipCode: String?, allowInvalid: Boolean): String? =
            AppUtils.parsePhoneNumberWithoutPlus(number, zipCode, allowInvalid)

    @JvmStatic
    fun formatNumber(number: String?, zipCode: String?, allowInvalid: Boolean): String? =
            AppUtils.formatNumber(number, zipCode, allowInvalid)

    @JvmStatic
    fun formatByteSize(size: Long): String = AppUtils.formatByteSize(size)

    @JvmStatic
    fun formatByteSizeDouble(size: Double): String = AppUtils.formatByteSizeDouble(size)
}
