/*
 * Stand-in for the app's HTTP back end, test scope only: a small HTTP server on
 * 127.0.0.1, port from the system property backend.port (default 18080; 0 takes a free port, kept
 * for the rest of the JVM's life, so that side-by-side test JVMs never share one), built on the JDK's
 * com.sun.net.httpserver. It reads the app's requests (query, form or JSON body, x-access-number
 * and x-access-token headers), lets Backend do each endpoint's work and answers ServiceResult JSON.
 * The static methods below are how a run plays the parts of the back end that no app request
 * reaches: the PIN that an SMS or call would carry, a paid purchase, credit, and the data an
 * operator would publish (sticker packages, rates, networks, services, rooms).
 */
package com.zalrebex.zangi.host.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BackendServer {

    private static HttpServer server;
    private static volatile int port = Integer.getInteger("backend.port", 18080);
    static volatile Backend backend = new Backend();

    private BackendServer() {
    }

    /** Starts on the port of backend.port (or the free port taken before); the store keeps what a run put in it before. */
    public static void start() throws IOException {
        start(port);
    }

    public static synchronized void start(int listenPort) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", listenPort), 0);
        port = server.getAddress().getPort();
        server.createContext("/", BackendServer::exchange);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Starts on the port of backend.port unless already running: for the engine stand-in's start,
     * so that the app's first requests, made while the application is created, find the server.
     */
    public static synchronized void ensureStarted() throws IOException {
        if (server == null) start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static String base() {
        return Endpoints.base(port);
    }

    /** The port the server listens on: the one backend.port names, or the free one it took. */
    public static int port() {
        return port;
    }

    // region what a run does in the back end's place

    /**
     * An account that another phone registered, for the account a run plays: created when
     * missing, with this profile name; returns its access token.
     */
    public static String register(String number, String firstName, String lastName) {
        synchronized (backend) {
            Backend.Account account = backend.byNumber(number);
            if (account == null) account = backend.create(number);
            account.firstName = firstName;
            account.lastName = lastName;
            return (String) backend.signIn(account, new LinkedHashMap<>()).get("accessToken");
        }
    }

    /** The address book that the account's app has sent (import, add, update), as stored. */
    public static List<Map<String, Object>> contacts(String number) {
        synchronized (backend) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> contact : backend.byNumber(number).contacts.values()) list.add(new LinkedHashMap<>(contact));
            return list;
        }
    }

    /** The nickname that the account's own app chose, by which a search finds it. */
    public static void setNickname(String number, String nickname) {
        synchronized (backend) {
            backend.byNumber(number).nickname = nickname;
        }
    }

    /** The password that the account chose on another phone, by which it signs in. */
    public static void setPassword(String number, String password) {
        synchronized (backend) {
            backend.byNumber(number).password = password;
        }
    }

    /** The profile (first and last name, image) that the account's app has saved. */
    public static Map<String, Object> profile(String number) {
        synchronized (backend) {
            return backend.profile(backend.byNumber(number));
        }
    }

    /** The public keys that the account's app has uploaded (ADD_CRYPT_KEY), as stored; empty when none. */
    public static Map<String, Object> keys(String number) {
        synchronized (backend) {
            Backend.Account account = backend.byNumber(number);
            return account == null ? new LinkedHashMap<>() : new LinkedHashMap<>(account.keys);
        }
    }

    /** The public keys that the account's app on another phone uploads, as ADD_CRYPT_KEY stores them. */
    public static void putKeys(String number, Map<String, Object> keys) {
        synchronized (backend) {
            backend.byNumber(number).keys.putAll(keys);
        }
    }

    /** The recovery email that the account's app has verified. */
    public static String email(String number) {
        synchronized (backend) {
            return backend.byNumber(number).email;
        }
    }

    /** The numbers that the account's app has blocked. */
    public static List<String> blocked(String number) {
        synchronized (backend) {
            return new ArrayList<>(backend.byNumber(number).blocked);
        }
    }

    /** Whether the account's app asked to be told when a contact joins (its user settings). */
    public static boolean joinNotifications(String number) {
        synchronized (backend) {
            return backend.byNumber(number).joinNotifications;
        }
    }

    /** The account that signed the web desk showing [code] in, or null. */
    public static String qrLogin(String code) {
        synchronized (backend) {
            return (String) backend.qrLogins.get(code);
        }
    }

    /** The contacts, each as sent, that the account's app told the favourites endpoint of. */
    public static List<Object> favorites(String number) {
        synchronized (backend) {
            return new ArrayList<>(backend.byNumber(number).favorites);
        }
    }

    /** The app users' numbers that the account's app saved with its contacts, by number. */
    public static Map<String, Map<String, Object>> savedNumbers(String number) {
        synchronized (backend) {
            return new LinkedHashMap<>(backend.byNumber(number).internalNumbers);
        }
    }

    /** The push token that the account's app registered, "" when none. */
    public static String pushToken(String number) {
        synchronized (backend) {
            return backend.byNumber(number).pushToken;
        }
    }

    /** The PIN last sent to this number (or email, or nickname) and not yet used, else null. */
    public static String lastPin(String who) {
        synchronized (backend) {
            return backend.pins.get(Backend.key(who));
        }
    }

    /** The number that the back end's verification call to [number] came from. */
    public static String lastCaller(String number) {
        synchronized (backend) {
            return backend.callers.get(Backend.key(number));
        }
    }

    /** Marks a product (sticker package id, purchase token or bucket id) paid for the account. */
    public static void setPaid(String number, String product) {
        synchronized (backend) {
            backend.byNumber(number).paidProducts.add(product);
        }
    }

    public static void setBalance(String number, double balance) {
        synchronized (backend) {
            backend.byNumber(number).balance = balance;
        }
    }

    /** The account's credit; 0 for an unknown number. */
    public static double balance(String number) {
        synchronized (backend) {
            Backend.Account account = backend.byNumber(number);
            return account == null ? 0 : account.balance;
        }
    }

    /** A call the account was charged for (its callee, country and operator), as the call-charge history lists it. */
    public static void addPaidCall(String number, String callee, String countryName, String operator) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("callee", callee);
        call.put("countryName", countryName);
        call.put("operator", operator);
        synchronized (backend) {
            backend.byNumber(number).paidCalls.add(call);
        }
    }

    /** A charge card (promo code) that adds [amount] to the balance of the first account to charge it. */
    public static void addChargeCard(String code, double amount) {
        synchronized (backend) {
            backend.chargeCards.put(code, amount);
        }
    }

    public static void addStickerPackage(int id, String name, String country, boolean free) {
        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("stickerPackageId", id);
        pack.put("name", name);
        pack.put("country", country);
        pack.put("free", free);
        synchronized (backend) {
            backend.stickerPackages.put(id, pack);
        }
    }

    /** The per-minute price of calls to one country (ISO code and phone code). */
    public static void setRate(String countryCode, String phoneCode, String name, double mobile, double landline) {
        Map<String, Object> rate = new LinkedHashMap<>();
        rate.put("countryCode", countryCode.toUpperCase(Locale.ROOT));
        rate.put("phoneCode", phoneCode);
        rate.put("description", name);
        rate.put("mobile", mobile);
        rate.put("lendline", landline);
        synchronized (backend) {
            backend.rates.put(countryCode.toUpperCase(Locale.ROOT), rate);
        }
    }

    /** A virtual network that an invitation token lets accounts join; returns its id. */
    public static long createNetwork(String token, String nickname, String label, String callName) {
        Map<String, Object> network = new LinkedHashMap<>();
        synchronized (backend) {
            long id = backend.networksByToken.size() + 1L;
            network.put("networkId", id);
            network.put("nickname", nickname);
            network.put("label", label);
            network.put("callName", callName);
            backend.networksByToken.put(token, network);
            return id;
        }
    }

    public static void createService(String token, String serviceId, String label) {
        Map<String, String> service = new LinkedHashMap<>();
        service.put("serviceId", serviceId);
        service.put("label", label);
        synchronized (backend) {
            backend.servicesByToken.put(token, service);
        }
    }

    /** Records a group or channel as the engine creates it, or updates its members. */
    public static void putRoom(String roomName, String subject, boolean channel, boolean paid, String owner, List<String> members) {
        Map<String, Object> room = new LinkedHashMap<>();
        room.put("roomName", roomName);
        room.put("subject", subject);
        room.put("channel", channel);
        room.put("paid", paid);
        room.put("owner", Backend.digits(owner));
        List<String> numbers = new ArrayList<>();
        for (String member : members) numbers.add(Backend.digits(member));
        room.put("members", numbers);
        synchronized (backend) {
            backend.rooms.removeIf(r -> roomName.equals(r.get("roomName")));
            backend.rooms.add(room);
        }
    }

    public static void removeRoom(String roomName) {
        synchronized (backend) {
            backend.rooms.removeIf(r -> roomName.equals(r.get("roomName")));
        }
    }

    /**
     * A GIF that the GIF search answers; the app finds it when its setting GIPHY_BASE_URL is
     * base() + "/gifs".
     */
    public static void addGif(String id, String title, byte[] gif, int width, int height) {
        synchronized (backend) {
            backend.gifs.put(id, new Object[]{title, gif, width, height});
        }
    }

    /** Web content at base() + "/web/" + path, as a linked page or image that a preview fetches. */
    public static void putPage(String path, String contentType, byte[] content) {
        synchronized (backend) {
            backend.pages.put(path, new Object[]{contentType, content});
        }
    }

    /** A file that the operator publishes in a bucket, such as a sticker package's zip. */
    public static void putFile(String bucket, String path, byte[] data) {
        synchronized (backend) {
            backend.files.stored.put(bucket + "/" + (path.startsWith("/") ? path.substring(1) : path), data);
        }
    }

    /** The bytes stored under a bucket and path, as a client put them there; null when none. */
    public static byte[] storedFile(String bucket, String path) {
        synchronized (backend) {
            return backend.files.stored.get(bucket + "/" + (path.startsWith("/") ? path.substring(1) : path));
        }
    }

    /** The paths of the files stored under a bucket. */
    public static List<String> storedPaths(String bucket) {
        synchronized (backend) {
            List<String> paths = new ArrayList<>();
            for (String object : backend.files.stored.keySet()) if (object.startsWith(bucket + "/")) paths.add(object.substring(bucket.length() + 1));
            return paths;
        }
    }

    /** Signed file URLs for the engine's getTransferFilePaths: method 0 get, 1 put, 2 delete. */
    public static String[] signedUrls(String bucket, int method, String[] paths) {
        String[] urls = new String[paths.length];
        synchronized (backend) {
            for (int i = 0; i < paths.length; i++) urls[i] = paths[i] == null ? null : backend.files.sign(bucket, String.valueOf(method), paths[i]);
        }
        return urls;
    }

    // endregion

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            if (path.startsWith("files/")) {
                files(ex, path.substring("files/".length()), query, body);
                return;
            }
            if (path.startsWith("gifs/") || path.startsWith("web/")) {
                web(ex, path, query);
                return;
            }
            Map<String, String> params = new LinkedHashMap<>(query);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            params.put("_body", text);
            if (text.startsWith("{") || text.startsWith("[")) {
                Object parsed = Backend.parse(text);
                if (parsed instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) parsed).entrySet()) {
                        Object v = e.getValue();
                        params.put(String.valueOf(e.getKey()), v == null || v instanceof String ? (String) v : Backend.JSON.writeValueAsString(v));
                    }
                }
            } else if (!text.isEmpty()) {
                params.putAll(form(text));
            }
            String endpoint = route(ex.getRequestMethod(), path, params);
            if (endpoint.startsWith("call-rates")) {
                send(ex, 200, Backend.JSON.writeValueAsBytes(rates(path).toMap()));
                return;
            }
            Backend.Reply reply;
            synchronized (backend) {
                Backend.Account me = backend.byNumber(ex.getRequestHeaders().getFirst("x-access-number"));
                String token = ex.getRequestHeaders().getFirst("x-access-token");
                if (me != null && (me.token.isEmpty() || !me.token.equals(token))) me = null;
                if (me == null && !Backend.open(endpoint)) reply = Backend.fail("User is not logged in");
                else reply = backend.handle(endpoint, me, params);
            }
            if (reply == null) send(ex, 404, new byte[0]);
            else send(ex, 200, Backend.JSON.writeValueAsBytes(reply.toMap()));
        } catch (RuntimeException e) {
            send(ex, 400, Backend.JSON.writeValueAsBytes(Backend.fail(String.valueOf(e)).toMap()));
        }
    }

    /** The endpoint name of a path: /<ENDPOINT> for the form calls, the Retrofit paths by table. */
    private static String route(String method, String path, Map<String, String> params) {
        String[] seg = path.split("/");
        if (path.startsWith("call-rates")) return path;
        if (seg.length >= 3 && "v4".equals(seg[1]) && "networks".equals(seg[2])) {
            if ("POST".equals(method)) return "JOIN_NETWORK";
            if ("DELETE".equals(method) && seg.length > 3) {
                params.put("networkId", seg[3]);
                return "LEAVE_NETWORK";
            }
            if (seg.length > 3) params.put("token", seg[3]);
            return "GET_JOINED_NETWORK";
        }
        String[][] table = {
                {"v3/auth/signInVN/", "SIGN_IN_VN"}, {"v3/auth/signInByPassword/", "SIGN_IN_BY_PASSWORD"},
                {"v3/auth/signInByEmailPass/", "SIGN_IN_BY_EMAIL_PASSWORD"}, {"v3/auth/signInByEmailVN/", "SIGN_IN_BY_EMAIL"},
                {"v3/auth/validateByEmail/", "VALIDET_BY_EMAIL"}, {"v2/location2", "LOCATION"},
                {"v3/joinService/", "JOIN_SERVICES"}, {"v3/getUserServices/", "GET_JOINED_SERVICES"},
                {"v3/leaveService/", "LEAVE_SERVICES"}, {"v3/getServiceByToken/", "GET_SERVICES_BY_TOKEN"},
                {"v3/GetPaymentHistory/", "GET_PAYMENT_HISTORY"}, {"v3/getCallHistory/", "GET_CALL_HISTORY"}};
        for (String[] row : table) if (path.startsWith(row[0])) return row[1];
        return seg[0];
    }

    /** call-rates/<currency>: every country's rates; call-rates/<currency>/<country>: one. */
    private static Backend.Reply rates(String path) {
        String[] seg = path.split("/");
        synchronized (backend) {
            if (seg.length > 2) {
                Map<String, Object> rate = backend.rates.get(seg[2].toUpperCase(Locale.ROOT));
                if (rate == null) return Backend.fail("No rate for this country");
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("code", rate.get("phoneCode"));
                item.put("destination", rate.get("description"));
                item.put("price", rate.get("mobile"));
                Map<String, Object> body = new LinkedHashMap<>(rate);
                body.put("code", rate.get("phoneCode"));
                body.put("rate", rate.get("mobile"));
                body.put("price", java.util.Collections.singletonList(item));
                return Backend.ok(body);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("countries", new ArrayList<>(backend.rates.values()));
            body.put("top", new ArrayList<>());
            return Backend.ok(body);
        }
    }

    /** The GIF search (gifs/search, gifs/trending), GIF files (gifs/file/<id>) and web content. */
    private static void web(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        synchronized (backend) {
            Object[] content = path.startsWith("web/") ? backend.pages.get(path.substring("web/".length()))
                    : path.startsWith("gifs/file/") ? backend.gifs.get(path.substring("gifs/file/".length())) : null;
            if (content != null) {
                ex.getResponseHeaders().set("Content-Type", path.startsWith("web/") ? (String) content[0] : "image/gif");
                send(ex, 200, (byte[]) content[1]);
                return;
            }
            // gifs/<id>: the one GIF, as the data of the answer
            String byId = backend.gifs.containsKey(path.substring(path.indexOf('/') + 1)) ? path.substring(path.indexOf('/') + 1) : null;
            if (!path.equals("gifs/search") && !path.equals("gifs/trending") && byId == null) {
                send(ex, 404, null);
                return;
            }
            String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map.Entry<String, Object[]> e : backend.gifs.entrySet()) {
                if (byId != null ? !byId.equals(e.getKey()) : !((String) e.getValue()[0]).toLowerCase(Locale.ROOT).contains(q)) continue;
                Map<String, Object> size = new LinkedHashMap<>();
                size.put("url", base() + "/gifs/file/" + e.getKey());
                size.put("width", String.valueOf(e.getValue()[2]));
                size.put("height", String.valueOf(e.getValue()[3]));
                Map<String, Object> images = new LinkedHashMap<>();
                images.put("fixed_height", size);
                images.put("fixed_height_still", size);
                Map<String, Object> gif = new LinkedHashMap<>();
                gif.put("id", e.getKey());
                gif.put("images", images);
                found.add(0, gif);
            }
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("data", byId != null ? found.get(0) : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size())));
            send(ex, 200, Backend.JSON.writeValueAsBytes(answer));
        }
    }

    private static void files(HttpExchange ex, String object, Map<String, String> query, byte[] body) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        synchronized (backend) {
            if (!backend.files.allowed(method, object, query)) {
                send(ex, 403, new byte[0]);
                return;
            }
            switch (method) {
                case "PUT":
                    backend.files.stored.put(object, body);
                    send(ex, 200, new byte[0]);
                    return;
                case "DELETE":
                    send(ex, backend.files.stored.remove(object) == null ? 404 : 204, null);
                    return;
                default:
                    byte[] data = backend.files.stored.get(object);
                    if (data == null) send(ex, 404, new byte[0]);
                    else send(ex, 200, data);
            }
        }
    }

    private static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", ex.getRequestURI().getPath().startsWith("/files/") ? "application/octet-stream" : "application/json");
        }
        ex.sendResponseHeaders(status, data == null ? -1 : data.length == 0 ? -1 : data.length);
        if (data != null && data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }
}
