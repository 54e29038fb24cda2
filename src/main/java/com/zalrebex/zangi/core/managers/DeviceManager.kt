package com.zalrebex.zangi.core.managers

import android.content.res.Configuration
import android.os.Build
import com.zalrebex.zangi.MainApplication

/**
 * Tells which device the app runs on, from android.os.Build, for the workarounds that depend on
 * the maker or model.
 */
object DeviceManager {

    @JvmStatic
    fun getSDKVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    /**
     * The device model and Android level sent to the server, e.g. "Pixel 4 SDK 30".
     */
    @JvmStatic
    fun getModelSDKString(): String {
        return Build.MODEL + " SDK " + Build.VERSION.SDK_INT
    }

    private fun isMaker(name: String): Boolean {
        return Build.MANUFACTURER.equals(name, ignoreCase = true)
    }

    @JvmStatic
    fun isXiaomi(): Boolean = isMaker("Xiaomi")

    @JvmStatic
    fun isHuawei(): Boolean = isMaker("HUAWEI")

    @JvmStatic
    fun isAsus(): Boolean = isMaker("asus")

    @JvmStatic
    fun isMeizu(): Boolean = isMaker("Meizu")

    @JvmStatic
    fun isUlefone(): Boolean = isMaker("Ulefone")

    @JvmStatic
    fun isSamsung(): Boolean = isMaker("samsung")

    @JvmStatic
    fun isToshiba(): Boolean = isMaker("TOSHIBA")

    @JvmStatic
    fun isNexus(): Boolean = Build.MODEL.contains("Nexus")

    @JvmStatic
    fun isNexus7(): Boolean = Build.MODEL == "Nexus 7"

    @JvmStatic
    fun isSamsungGalaxyMini(): Boolean = isSamsung() && Build.MODEL.startsWith("GT-S5570")

    /**
     * The Galaxy Mini has no usable front camera.
     */
    @JvmStatic
    fun isDeviceWithBadFrontCamera(): Boolean = isSamsungGalaxyMini()

    @JvmStatic
    fun isHuaweiTablet(): Boolean {
        val configuration = MainApplication.getContext().resources.configuration
        return isHuawei() && (configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
