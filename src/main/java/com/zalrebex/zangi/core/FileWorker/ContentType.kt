package com.zalrebex.zangi.core.FileWorker

/**
 * Body type of a request; without one the parameters go form-encoded.
 */
enum class ContentType(val value: String) {
    CT_JSON("application/json")
}
