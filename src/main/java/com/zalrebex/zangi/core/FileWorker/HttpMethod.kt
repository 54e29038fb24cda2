/*
 * The verbs RequestService sends; GET and DELETE put their parameters in the query.
 */
package com.zalrebex.zangi.core.FileWorker

enum class HttpMethod {
    GET,
    POST,
    DELETE
}
