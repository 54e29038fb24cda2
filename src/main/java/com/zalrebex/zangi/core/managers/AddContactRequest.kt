/*
 * Builds a POST request to the ADD_CONTACTS endpoint whose parameter string is the given list
 * serialized to JSON, and returns the response map's "body" entry as its result.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.ContentType
import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.util.HashMap

class AddContactRequest(array: List<Any?>) : RequestService() {
    init {
        setupRequestService(ZangiWrapper.getUrlByType(ApiEndpoint.ADD_CONTACTS.ordinal))
        val jsonArrayRequest = JsonUtils.toJson(array)
        // A null JSON result is sent as an empty parameter string.
        setUrlParametrs(jsonArrayRequest ?: "")
        contentType = ContentType.CT_JSON
        httpMethod = HttpMethod.POST
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        // The non-null cast throws when "body" is missing or null.
        return responseDict["body"] as Any
    }
}
