package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

/**
 * Either asks the back end for the signed delete urls of some objects of a bucket (the answer's
 * body lists them), or deletes what one signed url names.
 */
class FileDeleteRequest : RequestService {

    constructor(objectList: ArrayList<String>, bucket: String) : super() {
        setupRequestService(ZangiWrapper.getUrlByType(ApiEndpoint.GET_SIGNED_URL_LIST.ordinal))
        httpMethod = HttpMethod.POST
        val parametrs = HashMap<String, Any>()
        parametrs["bucket"] = bucket
        parametrs["method"] = "DELETE"
        parametrs["paths"] = JsonUtils.stringListToJson(objectList) ?: "[]"
        createUrl(parametrs)
    }

    constructor(remotePath: String) : super() {
        setupRequestService(remotePath)
        httpMethod = HttpMethod.DELETE
    }
}
