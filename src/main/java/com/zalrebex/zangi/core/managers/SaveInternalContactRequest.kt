package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.util.HashMap

/**
 * Saves on the server the numbers the user talks with that are not in the address book. The
 * whole list goes by POST as one JSON string; the body lists the saved entries.
 */
class SaveInternalContactRequest(saveArr: List<Map<String, Any?>>) : RequestService() {

    init {
        setupRequestService(ZangiWrapper.getUrlByType(ApiEndpoint.SAVE_USER_CONVERSATION_NUMBERS.ordinal))
        httpMethod = HttpMethod.POST
        setUrlParametrs(JsonUtils.toJson(saveArr) ?: "")
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any? {
        return responseDict["body"]
    }
}
