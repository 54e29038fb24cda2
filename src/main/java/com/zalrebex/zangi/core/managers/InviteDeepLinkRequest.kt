package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.util.HashMap

/**
 * Asks the server for this user's invitation link token; the body is the token string.
 */
class InviteDeepLinkRequest(username: String) : RequestService() {

    init {
        setupRequestService(ZangiWrapper.getUrlByType(ApiEndpoint.GET_DEEP_LINK.ordinal))
        val params = HashMap<String, Any>()
        params["username"] = username
        httpMethod = HttpMethod.GET
        createUrl(params)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any? {
        return responseDict["body"]
    }
}
