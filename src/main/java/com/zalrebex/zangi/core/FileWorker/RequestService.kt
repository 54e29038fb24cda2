package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.JsonUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.runOnBackgroundThread
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * One request to the HTTP back end. A subclass sets the url, the method and the parameters (or a
 * raw body) in its constructor and turns the JSON answer into its result in createResponseObject.
 * Completions run on a background thread with (result, error, HTTP status).
 */
open class RequestService {
    var httpMethod: HttpMethod = HttpMethod.GET
    var contentType: ContentType? = null

    /**
     * Milliseconds the last send took.
     */
    var requestDuration: Long = 0
    var isCancel: Boolean = false

    /**
     * True from sendRequestAsync until the completion runs or the request is cancelled.
     */
    @Volatile
    private var inRequest: Boolean = false

    fun isInRequest(): Boolean = inRequest

    protected var url: String = ""
    private var body: String? = null
    private var parametrs: Map<String, Any>? = null

    fun setupRequestService(url: String) {
        this.url = url
    }

    /**
     * A raw body, sent as it is.
     */
    fun setUrlParametrs(parametrs: String) {
        body = parametrs
    }

    fun createUrl(parametrs: Map<String, Any>) {
        this.parametrs = parametrs
    }

    open fun createResponseObject(responseDict: HashMap<Any, Any>): Any? {
        return responseDict
    }

    open fun cancelRequest() {
        isCancel = true
        inRequest = false
    }

    fun sendRequestAsync(completion: (Any?, Error?, Any?) -> Unit) {
        inRequest = true
        runOnBackgroundThread {
            sendRequest { response, error, status ->
                inRequest = false
                completion(response, error, status)
            }
        }
    }

    fun sendRequestAsync(completion: (Any?, Error?) -> Unit) {
        sendRequestAsync { response, error, _ -> completion(response, error) }
    }

    /**
     * Sends the request and hands the parsed answer to completion; nothing is reported once the
     * request was cancelled.
     */
    protected open fun sendRequest(completion: (Any?, Error?, Any?) -> Unit) {
        val start = System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        try {
            connection = openConnection()
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            connection.disconnect()
            requestDuration = System.currentTimeMillis() - start
            if (isCancel) return
            if (status / 100 != 2) {
                completion(null, Error("HTTP $status $text"), status)
                return
            }
            @Suppress("UNCHECKED_CAST")
            val dict = (JsonUtils.jsonToMap(text) ?: HashMap<String, Any?>()) as HashMap<Any, Any>
            completion(createResponseObject(dict), null, status)
        } catch (e: Exception) {
            requestDuration = System.currentTimeMillis() - start
            connection?.disconnect()
            Logger.error(TAG, "request $url failed: $e")
            if (!isCancel) completion(null, Error(e.toString()), null)
        }
    }

    /**
     * Opens the connection with the account headers the back end expects and writes the body:
     * GET and DELETE carry the parameters in the query, POST as JSON or form fields.
     */
    protected fun openConnection(): HttpURLConnection {
        val query = parametrs?.entries?.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }
        val post = httpMethod == HttpMethod.POST
        val target = if (!post && !query.isNullOrEmpty()) "$url?$query" else url
        val connection = URL(target).openConnection() as HttpURLConnection
        connection.requestMethod = httpMethod.name
        connection.setRequestProperty("x-access-number", AppUtils.getIdentityDisplayName())
        connection.setRequestProperty("x-access-token", ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""))
        connection.setRequestProperty("x-access-prefix", ZangiWrapper.getUrlByType(ApiEndpoint.PREFIX.ordinal))
        if (post) {
            val json = contentType == ContentType.CT_JSON
            val content = body ?: if (json) JsonUtils.mapToJsonString(HashMap<String, Any?>(parametrs ?: emptyMap())) ?: "" else query ?: ""
            connection.setRequestProperty("Content-Type", if (json || body != null) ContentType.CT_JSON.value else "application/x-www-form-urlencoded")
            connection.doOutput = true
            connection.outputStream.use { it.write(content.toByteArray(Charsets.UTF_8)) }
        }
        return connection
    }
}
