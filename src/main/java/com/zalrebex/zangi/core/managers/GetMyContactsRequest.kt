package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.util.HashMap

/**
 * Asks the server for the contacts it keeps for this user. The body maps each contact's
 * identifier to its fields.
 */
class GetMyContactsRequest : RequestService() {

    init {
        setupRequestService(ZangiWrapper.getUrlByType(ApiEndpoint.GET_USER_CONVERSATION_NUMBERS.ordinal))
        httpMethod = HttpMethod.GET
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any? {
        return responseDict["body"]
    }
}
