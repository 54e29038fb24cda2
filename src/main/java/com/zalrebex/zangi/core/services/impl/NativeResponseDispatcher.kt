/*
 * Hands native responses to waiting HTTP requests: the type string removes its pending monitor,
 * stores the JSON in the monitor's sessionId, then calls acquire on it. Because the entry is
 * removed, unknown or repeated types are ignored.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.wrapper.NativeMessageListener

class NativeResponseDispatcher : NativeMessageListener {
    override fun onResponse(typ: String, json: String) {
        Logger.info("BC -> 1","json = $json")
        val monitor = HttpServiceImpl.pendingRequests.remove(typ)
        if (monitor != null) {
            Logger.info("BC -> 2","json = $json")
            monitor.sessionId = json
            monitor.acquire()
        }
    }
}
