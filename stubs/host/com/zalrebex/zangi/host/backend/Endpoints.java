/*
 * Stand-in for the app's HTTP back end, test scope only: the value that the engine
 * stand-in's getUrlByType gives for each ApiEndpoint ordinal. Request endpoints are addresses on
 * BackendServer at http://127.0.0.1:<port>/<ENDPOINT_NAME>; the few ordinals that the app reads as
 * plain values (prefix, host name, versions, keys, mail addresses) get values of this machine; the
 * YouTube player's key is the system property youtube.key.
 */
package com.zalrebex.zangi.host.backend;

import com.zalrebex.zangi.core.endpoints.ApiEndpoint;

public final class Endpoints {

    /** The x-access-prefix and {prefix} path segment; the app's own HTTPServices uses "zz" too. */
    public static final String PREFIX = "zz";

    private Endpoints() {
    }

    public static String base(int port) {
        return "http://127.0.0.1:" + port;
    }

    public static String urlFor(int apiEndpointOrdinal, int port) {
        ApiEndpoint endpoint = ApiEndpoint.values()[apiEndpointOrdinal];
        switch (endpoint) {
            case PREFIX:
                return PREFIX;
            case SERVER:
            case PROTIME_SIP:
            case HOST_NAME:
                return "127.0.0.1";
            case ENGINE_VERSION:
                return "standin-1";
            case S_S:
                return "";
            case YOUTUBE_PLAYER_API_KEY:
                // the YouTube player's key: the setting youtube.key, none without it
                return System.getProperty("youtube.key", "");
            case SUPPORT_EMAIL:
            case DEVELOPER_EMAIL:
                return "support@localhost";
            case GOOGLE_SIGN_ID_TOKEN:
                return "standin-" + endpoint.name().toLowerCase();
            case BASE_LINK:
                return base(port) + "/";
            case SERVICES_V4_LINK:
                return "services";
            default:
                return base(port) + "/" + endpoint.name();
        }
    }
}
