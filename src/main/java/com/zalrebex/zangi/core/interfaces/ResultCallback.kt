package com.zalrebex.zangi.core.interfaces

import com.zalrebex.zangi.core.model.http.ServiceResult

/**
 * Callback of one back-end request. onStart is posted before the request goes out and onResult
 * with its result. The screens name the first hook onPreExecute, onBeforeRequest or showProgress;
 * onStart runs each of them.
 */
interface ResultCallback {

    fun onStart(): Any? {
        onPreExecute()
        onBeforeRequest()
        showProgress()
        return null
    }

    fun onPreExecute(): Any? = null

    fun onBeforeRequest(): Any? = null

    fun showProgress(): Any? = null

    fun onResult(result: ServiceResult<*>?): Any?

    fun onError(): Any? = null

    /** Runs after onResult, whatever the result was. */
    fun onFinish(): Any? = null
}
