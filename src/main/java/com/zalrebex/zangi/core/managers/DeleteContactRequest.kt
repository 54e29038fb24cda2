/*
 * Sends a POST to the delete-contacts endpoint with the given ids serialized as one JSON string
 * under the contacts parameter. It returns the response body, or false when there is no body
 * entry.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

class DeleteContactRequest(array: List<Long>) : RequestService() {

    init {
        val href = ZangiWrapper.getUrlByType(ApiEndpoint.DELETE_CONTACTS.ordinal)
        setupRequestService(href)
        // An empty string is sent when serialization returns null.
        var strArray = JsonUtils.toJson(array) ?: ""
        val params = HashMap<String, Any>()
        params["contacts"] = strArray
        httpMethod = HttpMethod.POST
        createUrl(params)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any? {
        return responseDict["body"] ?: false
    }
}
