/*
 * Signing and streaming are two separate uses of this class. For signing, the first constructor
 * posts the bucket, the method GET and the paths as JSON to the signed-url-list endpoint, and
 * createResponseObject hands the answer's body on as the list of urls. For streaming, the second
 * constructor points the request at one signed url, and sendRequestWithStreameAsync copies the
 * answer into filePath on a background thread. Each step of that copy checks isCancel, and a
 * cancelled copy calls no completion at all. Every path out of the copy sets requestDuration.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.runOnBackgroundThread
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Either asks the back end over HTTP for the signed download urls of some paths (pathes, bucket),
 * or streams one signed url into a file (filePath, serverPath), reporting the bytes as they come.
 */
class FileDownloadRequset : RequestService {
    private var filePath: String = ""
    /**
     * Only for a static file does length stand in as the total when the server sends no content
     * length.
     */
    private var isStatic = false

    /**
     * Expected size of a whole (not parted) file; 0 when unknown.
     */
    var length: Int = 0

    constructor(pathes: ArrayList<String>, bucket: String) : super() {
        setupRequestService(ZangiWrapper.getUrlByType(ApiEndpoint.GET_SIGNED_URL_LIST.ordinal))
        httpMethod = HttpMethod.POST
        val parametrs = HashMap<String, Any>()
        parametrs["bucket"] = bucket
        parametrs["method"] = "GET"
        // A null from the JSON helper becomes an empty JSON array, so paths is always sent.
        parametrs["paths"] = JsonUtils.stringListToJson(pathes) ?: "[]"
        createUrl(parametrs)
    }

    constructor(filePath: String, serverPath: String, isStatic: Boolean) : super() {
        this.filePath = filePath
        this.isStatic = isStatic
        setupRequestService(serverPath)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        // With no body the answer is an empty list, whose size will not match the parts asked for.
        return responseDict["body"] ?: ArrayList<String>()
    }

    /**
     * progess gets (bytes since the last report, error, content length); completion gets
     * (file path, error, HTTP status) once the file is complete.
     */
    fun sendRequestWithStreameAsync(progess: (Long, Error?, Long) -> Unit, completion: (Any?, Error?, Any?) -> Unit) {
        runOnBackgroundThread {
            val start = System.currentTimeMillis()
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                val status = connection.responseCode
                // Only 2xx passes: 200 or 206 goes on, while 304 or 404 ends here with the status
                // as the third completion argument.
                if (status / 100 != 2) {
                    connection.disconnect()
                    requestDuration = System.currentTimeMillis() - start
                    if (!isCancel) completion(null, Error("HTTP $status"), status)
                    return@runOnBackgroundThread
                }
                // Example: contentLength -1 on a static file with length 5000 gives a total of
                // 5000; the same answer for a non-static file gives -1, meaning unknown.
                val total = if (connection.contentLength > 0) connection.contentLength.toLong() else if (isStatic) length.toLong() else -1L
                // The parent folders are made first, because FileOutputStream cannot create a file
                // in a missing folder.
                File(filePath).parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    FileOutputStream(filePath).use { output ->
                        val buffer = ByteArray(16384)
                        while (true) {
                            // A cancel stops the copy between reads and leaves the partial file on
                            // disk.
                            if (isCancel) break
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            // Each report carries only this chunk's byte count, so the caller must
                            // add the counts up itself.
                            progess(read.toLong(), null, total)
                        }
                    }
                }
                connection.disconnect()
                requestDuration = System.currentTimeMillis() - start
                if (!isCancel) completion(filePath, null, status)
            } catch (e: Exception) {
                requestDuration = System.currentTimeMillis() - start
                connection?.disconnect()
                Logger.error(TAG, "download $url failed: $e")
                // Failures come here with no HTTP status, unlike the non-2xx case above.
                if (!isCancel) completion(null, Error(e.toString()), null)
            }
        }
    }
}
