/*
 * Sends a POST to the internal-contact delete endpoint with the list of maps serialized as JSON
 * through setUrlParametrs, and returns the body entry of the response as it is.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

class DeleteInternalContactRequest(deleteArr: List<Map<String, Any?>>) : RequestService() {

    init {
        val href = ZangiWrapper.getUrlByType(ApiEndpoint.DELETE_INTERNAL_CONTACT.ordinal)
        setupRequestService(href)
        httpMethod = HttpMethod.POST
        // An empty string is passed when serialization returns null.
        setUrlParametrs(JsonUtils.toJson(deleteArr) ?: "")
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any? {
        return responseDict["body"] as Any
    }
}
