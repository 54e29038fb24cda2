package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.FileWorker.RequestService
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A request that goes to the server through the native engine instead of HTTP. The body is handed
 * to ZangiWrapper under a fresh id; the engine answers with a chat event that carries the same id
 * as its msgId, and the incoming-message handler passes that answer to onResponse.
 */
open class RequestServiceNative : RequestService() {
    private var type: RequestServiceNativeType? = null
    private var requestBody: HashMap<String, Any>? = null
    private val requestId = UUID.randomUUID().toString()

    fun setupRequestService(type: RequestServiceNativeType) {
        this.type = type
    }

    fun createRequest(requestBody: HashMap<String, Any>) {
        this.requestBody = requestBody
    }

    override fun sendRequest(completion: (Any?, Error?, Any?) -> Unit) {
        val body = HashMap(requestBody ?: HashMap())
        body["id"] = requestId
        pendingRequests[requestId] = completion
        when (type) {
            RequestServiceNativeType.transferPaths -> ZangiWrapper.getTransferFilePaths(body)
            null -> {
                pendingRequests.remove(requestId)
                completion(null, Error("request type not set"), null)
            }
        }
    }

    override fun cancelRequest() {
        super.cancelRequest()
        pendingRequests.remove(requestId)
    }

    companion object {
        private val pendingRequests = ConcurrentHashMap<String, (Any?, Error?, Any?) -> Unit>()

        /**
         * Hands the engine's answer to the request that waits under the id; an answer that no
         * request waits for is dropped. False when none waited.
         */
        @JvmStatic
        fun onResponse(id: String?, response: Any?): Boolean {
            val completion = pendingRequests.remove(id ?: return false) ?: return false
            completion(response, if (response == null) Error("empty answer") else null, null)
            return true
        }
    }
}
