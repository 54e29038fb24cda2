/*
 * Builds a request for transfer paths. The constructor sets up the base service with the
 * transferPaths type, then passes createRequest a body of the bucket, the method's integer value
 * and the URL list.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.managers.RequestServiceNative
import com.zalrebex.zangi.core.managers.RequestServiceNativeType

class GetFileTransferPaths : RequestServiceNative {

    constructor(urls: ArrayList<String>, bucket: String, method: FileTransferPathsMethod) : super() {
        this.setupRequestService(RequestServiceNativeType.transferPaths)

        val requestBody = HashMap<String, Any>()
        requestBody["bucket"] = bucket
        requestBody["method"] = method.value
        requestBody["urls"] = urls

        this.createRequest(requestBody)
    }
}
