package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.util.HashMap

/**
 * Asks for the contacts changed on the server since the last sync time. The body holds the
 * changed "contacts" and the new "syncTyme".
 */
class DiffContactsRequest(lastSyncTime: Long) : RequestService() {

    init {
        setupRequestService(ZangiWrapper.getUrlByType(ApiEndpoint.DIFF_CONTACTS.ordinal))
        val params = HashMap<String, Any>()
        params["syncTime"] = lastSyncTime
        httpMethod = HttpMethod.POST
        createUrl(params)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any? {
        return responseDict["body"]
    }
}
