package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.ContentType
import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.util.HashMap

/**
 * Sends the address book to the server as one JSON array. The body holds the matched
 * "contacts" and the server's "syncTyme".
 */
class ImportContactsRequest(array: List<Any?>) : RequestService() {

    init {
        setupRequestService(ZangiWrapper.getUrlByType(ApiEndpoint.IMPORT_CONTACTS.ordinal))
        setUrlParametrs(JsonUtils.toJson(array) ?: "")
        contentType = ContentType.CT_JSON
        httpMethod = HttpMethod.POST
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any? {
        return responseDict["body"]
    }
}
