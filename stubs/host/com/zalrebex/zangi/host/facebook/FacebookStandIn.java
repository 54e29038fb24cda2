/*
 * Stand-in for Facebook's sign-in service, which can't be had (test scope only). The Facebook SDK
 * (3.23.1) is the real one; this plays the servers it talks to: the sign-in page's answer (a new
 * token for the profile a run gives, sent to the page's redirect_uri) and the Graph API's answer to
 * /me for that token, and an account's picture as a run gives it, on an HTTPS server on 127.0.0.1 with a certificate made at start, which the
 * device here trusts. The SDK's setting Settings.setFacebookDomain points the Graph address at it.
 */
package com.zalrebex.zangi.host.facebook;

import com.facebook.Settings;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class FacebookStandIn {

    private static final String PASSWORD = "standin";
    private static final Map<String, Map<String, Object>> PROFILES_BY_TOKEN = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> PICTURES_BY_ID = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static Map<String, Object> profile;

    private FacebookStandIn() {
    }

    /** The Facebook account that the next sign-in answers with. */
    public static synchronized void setProfile(String id, String name) throws Exception {
        start();
        profile = new LinkedHashMap<>();
        profile.put("id", id);
        profile.put("name", name);
    }

    /** The picture (an image file's bytes) that the Graph API serves as the account [id]'s profile picture. */
    public static void setPicture(String id, byte[] picture) {
        PICTURES_BY_ID.put(id, picture);
    }

    /**
     * What the sign-in page that the dialog at [dialogUrl] opened sends back once the user has signed
     * in: its redirect_uri with a new access token, or with an error when no account was given.
     */
    public static synchronized String signIn(String dialogUrl) {
        String redirect = query(URI.create(dialogUrl).getRawQuery()).get("redirect_uri");
        if (profile == null) return redirect + "?error=access_denied&error_reason=user_denied";
        String token = UUID.randomUUID().toString().replace("-", "");
        PROFILES_BY_TOKEN.put(token, profile);
        return redirect + "#access_token=" + token + "&expires_in=3600";
    }

    private static void start() throws Exception {
        if (server != null) return;
        File store = File.createTempFile("graph", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "graph",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", FacebookStandIn::handle);
        server.start();
        // the device trusts this machine's certificate; the SDK builds https://graph.<domain>, so the
        // domain carries "graph." as the address's user part and this server as its host
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Settings.setFacebookDomain("facebook@127.0.0.1:" + server.getAddress().getPort());
    }

    /** The Graph API: /me gives the token's profile, /<id>/picture the account's picture; anything else is not found. */
    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] picture = path.length == 3 && path[2].equals("picture") ? PICTURES_BY_ID.get(path[1]) : null;
        if (picture != null) {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(picture);
            }
            return;
        }
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        Map<String, Object> me = PROFILES_BY_TOKEN.get(String.valueOf(params.get("access_token")));
        int status;
        Object body;
        if (exchange.getRequestURI().getPath().endsWith("/me") && me != null) {
            status = 200;
            body = me;
        } else {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("message", me == null ? "Invalid OAuth access token." : "Unknown path");
            error.put("type", "OAuthException");
            error.put("code", me == null ? 190 : 2500);
            status = me == null ? 400 : 404;
            body = Map.of("error", error);
        }
        byte[] data = new ObjectMapper().writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
