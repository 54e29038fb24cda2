package com.zalrebex.zangi.core.managers

/**
 * The requests that go to the server through the native engine instead of HTTP.
 */
enum class RequestServiceNativeType {
    transferPaths
}
