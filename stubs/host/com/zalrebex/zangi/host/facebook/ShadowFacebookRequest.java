/*
 * Host stand-in (test scope): the connection that the Facebook SDK's Request opens, as Android's
 * HTTP stack gives it. The SDK asks for chunked streaming on every request; Android applies that
 * only to a request with a body, while the JVM's HttpURLConnection then demands a body even from a
 * GET and fails it. The connection here is the SDK's, without streaming mode.
 */
package com.zalrebex.zangi.host.facebook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
public class ShadowFacebookRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
