/*
 * POST request to the CHECK_USER endpoint carrying the numbers and emails as JSON arrays. A list
 * that is empty is left out of the parameters, so two empty lists send no parameters at all. The
 * response object is just the "body" entry of the reply.
 */
package com.zalrebex.zangi.core.userlookup

import com.zalrebex.zangi.core.FileWorker.HttpMethod
import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

class CheckUserRequest(numbers: List<String>, emails: List<String>) : RequestService() {

    init {
        setupRequestService(ZangiWrapper.getUrlByType(ApiEndpoint.CHECK_USER.ordinal))

        val numbersArrayString = JsonUtils.stringListToJson(numbers)
        val emailsArrayString = JsonUtils.stringListToJson(emails)

        val requestParams = HashMap<String, Any>()

        // Taken together, the three branches add each list only when it is non-empty.
        if (numbers.isNotEmpty() && emails.isNotEmpty()) {
            requestParams["numberList"] = numbersArrayString as Any
            requestParams["emailList"] = emailsArrayString as Any
        } else if (numbers.isNotEmpty()) {
            requestParams["numberList"] = numbersArrayString as Any
        } else if (emails.isNotEmpty()) {
            requestParams["emailList"] = emailsArrayString as Any
        }
        httpMethod = HttpMethod.POST
        createUrl(requestParams)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        val response = responseDict["body"]
        // A reply without "body" throws NullPointerException here.
        return response!!
    }
}
