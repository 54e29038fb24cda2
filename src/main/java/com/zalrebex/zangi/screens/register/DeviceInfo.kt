/*
 * Gathers identifiers and version details of this install and device into fields that only load
 * can set, apart from extraInfo, which callers may assign. Before load runs, every field except
 * typeCode and any assigned extraInfo is null. The request callbacks do nothing.
 */
package com.zalrebex.zangi.screens.register

import android.os.Build
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.utils.PrefKeys
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseZangiFragment
import java.net.URLEncoder
import java.util.UUID

class DeviceInfo {
    var udid: String? = null
        private set
    var deviceName: String? = null
        private set
    var osVersion: String? = null
        private set
    var appVersion: String? = null
        private set
    var engineVersion: String? = null
        private set
    var preferenceValue: String? = null
        private set
    var encodedLanguage: String? = null
        private set
    var typeCode: String? = "2"
        private set
    var extraInfo: String? = null

    /**
     * The device id is read from preferences under a fixed key. On the first load no value exists,
     * so a random UUID is stored and used, and later loads return that same id.
     */
    fun load(currentLanguage: String) {
        udid = BaseZangiFragment.getPreferences().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null) {
            val uuid = UUID.randomUUID().toString()
            BaseZangiFragment.getPreferences().putString("PHONE_UDID.com.beint.zangi.core.c.b", uuid, true)
            udid = uuid
        }
        deviceName = Build.MANUFACTURER + " " + Build.DEVICE
        osVersion = Build.VERSION.RELEASE
        appVersion = "2.3.6"
        engineVersion = ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal)
        typeCode = "2"
        DeviceManager.getModelSDKString()

        val engine = ZangiEngine.getInstance()
        // An empty string when no registered number is stored.
        preferenceValue = engine.getPreferences().getString(PrefKeys.REGISTERED_MSISDN_KEY, "")
        // Encoded as UTF-8 form data, so "en US" becomes "en+US".
        encodedLanguage = URLEncoder.encode(currentLanguage, "UTF-8")
    }

    fun onRequestSucceeded(requestId: String?) {}

    fun onRequestFailed(message: String?) {}
}
