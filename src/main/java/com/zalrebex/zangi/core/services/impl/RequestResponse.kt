package com.zalrebex.zangi.core.services.impl

/**
 * The reply of the v4 endpoints, with a body of type T.
 */
class RequestResponse<T> {
    var body: T? = null
}
