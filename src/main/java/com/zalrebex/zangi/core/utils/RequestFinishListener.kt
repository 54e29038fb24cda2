/*
 * Callback that RequestTimeoutManager invokes with each Timestamped request it expires.
 */
package com.zalrebex.zangi.core.utils

interface RequestFinishListener {
    fun onFinish(request: Timestamped)
}
