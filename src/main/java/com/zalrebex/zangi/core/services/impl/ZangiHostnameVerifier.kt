package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.endpoints.ApiEndpoint
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class ZangiHostnameVerifier : HostnameVerifier {

    // Accepts only the configured server host name.
    override fun verify(hostname: String, session: SSLSession): Boolean {
        // Plain string equality: case-sensitive; the session's certificate must also match the host.
        return hostname == ZangiWrapper.getUrlByType(ApiEndpoint.HOST_NAME.ordinal) &&
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
