/*
 * Builds and sends the app's account, payment, sticker, network and profile requests, then turns
 * each JSON reply into a typed ServiceResult. Most public methods put string parameters into a map
 * and pass it to sendRequest. sendRequest either sends the map over HTTP, choosing GET, DELETE or
 * form-encoded POST, or serializes it to JSON for ZangiWrapper.httpRequest, then waits on a
 * SyncMonitor kept in pendingRequests under a fresh UUID key. Three instance flags, useGetNext,
 * useDeleteNext and prefixHeaderPending, are one-shot switches: a request method sets them and the
 * next transfer reads and clears them. searchUser and getProfiles post a raw JSON body through
 * postJsonRequest instead.
 */
package com.zalrebex.zangi.core.services.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.Startable;
import com.zalrebex.zangi.core.endtoend.SendKeysJson;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.ChannelAndGroupInfoModel;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.RateResponse;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.RegistrationResponseWithGoogleAccount;
import com.zalrebex.zangi.core.model.http.ResultBody;
import com.zalrebex.zangi.core.model.http.SearchWithNickNameRequestUserModel;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.UserRegistrationStatus;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AppUtils;
import com.zalrebex.zangi.core.utils.CreditListInoItem;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PaidListInfoItem;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static com.zalrebex.zangi.core.endpoints.ApiEndpoint.*;
import static com.zalrebex.zangi.core.wrapper.ZangiWrapper.getUrlByType;

public class HttpServiceImpl implements Startable {

    private static final String TAG = "HttpServiceImpl";
    /**
     * Maps a per-request UUID to the SyncMonitor that the RTMP branch of sendRequest waits on. It
     * is static and package-visible so code outside this class can find a waiting monitor by
     * session id. The synchronized wrapper makes single put, get and remove calls thread-safe.
     * sendRequest removes its entry in a finally block, so entries do not outlive their request.
     */
    static Map<String, SyncMonitor> pendingRequests = Collections.synchronizedMap(new HashMap<String, SyncMonitor>());
    /**
     * Holds the single instance created by getInstance. It is volatile so a thread that sees a
     * non-null reference also sees the fully built object, including the callback registered in
     * the constructor.
     */
    private static volatile HttpServiceImpl instance = null;
    /**
     * One-shot switch: when true, the next HTTP call through sendRequest uses sendGetRequest
     * instead of POST and clears the flag. The RTMP branch also clears it, so a flag set before an
     * RTMP request never reaches a later HTTP call.
     */
    private boolean useGetNext;
    /**
     * One-shot switch read by sendRequest before the POST fallback; when true, the next HTTP call
     * goes through sendDeleteRequest and the flag is cleared.
     */
    private boolean useDeleteNext;
    /**
     * Set by joinNetwork. Only sendPostRequest in new-API mode reads it, adding the
     * x-access-prefix header once and then clearing it. If the next request goes by GET, DELETE or
     * RTMP, the flag stays set until a later form POST consumes it.
     */
    private boolean prefixHeaderPending;


    /**
     * Protected so callers go through getInstance; registering the native response callback here
     * means it is installed once, when the singleton is first built.
     */
    protected HttpServiceImpl() {
        ZangiWrapper.setRequestCallBack(new NativeResponseDispatcher());
    }

    /**
     * Adds an HTTP Basic Authorization header from the stored identity username and password.
     * Callers use it only when AppConstants.isNewApi is false; in new-API mode the x-access
     * headers carry the credentials instead.
     */
    private static void addBasicAuth(HttpURLConnection con) {
        String login = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String pass = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
        // If either stored value is null or empty, no Authorization header is added and the
        // request goes out without credentials.
        if (!StringUtils.isEmpty(login) && !StringUtils.isEmpty(pass)) {
            try {
                String userPassword = login + ":" + pass;
                // With isFlagS, the header is plain Basic auth: for login "u" and password "p" the
                // string "u:p" encodes to "dTpw" and the header reads "Basic dTpw". NO_WRAP keeps
                // the Base64 text on one line, since a line break would break the header.
                if (AppConstants.isFlagS) {
                    String encoded = Base64.encodeToString(userPassword.getBytes("UTF-8"), Base64.NO_WRAP);
                    con.setRequestProperty("Authorization", "Basic " + encoded);
                } else {
                    // Without isFlagS, the PREFIX value from ZangiWrapper is put directly before
                    // "login:pass" with no separator, and that whole string is Base64-encoded.
                    String url = ZangiWrapper.getUrlByType(PREFIX.ordinal());
                    String auth = url + userPassword;
                    String encoded = Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
                    con.setRequestProperty("Authorization", "Basic " + encoded);
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Double-checked locking: the first read skips the lock once the instance exists, and the
     * second read inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static HttpServiceImpl getInstance() {
        HttpServiceImpl localInstance = instance;
        if (localInstance == null) {
            synchronized (HttpServiceImpl.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new HttpServiceImpl();
                }
            }
        }
        return localInstance;
    }

    @Override
    public boolean stop() {
        Logger.info(TAG, "stop");
        return false;
    }

    /**
     * Sends a GET with the query map appended to the URL and returns the whole body as bytes. It
     * is synchronized, like the other send methods, so the transfers of one instance run one at a
     * time. Non-2xx replies make getInputStream throw IOException, which the caller sees.
     */
    protected synchronized byte[] sendGetRequest(String url, Map<String, String> query) throws IOException {
        StringBuffer sb = new StringBuffer(url);
        boolean addedParams = false;
        // A null or empty map adds nothing, so the URL is used as given.
        if (query != null && query.size() > 0) {
            addedParams = true;
            sb.append("?");
            for (Map.Entry<String, String> param : query.entrySet()) {
                sb.append(param.getKey());
                sb.append("=");
                // Values are URL-encoded but keys are not, so keys must already be URL-safe. The
                // single-argument URLEncoder.encode uses the platform default charset and turns a
                // space into "+".
                sb.append(URLEncoder.encode(param.getValue()));
                sb.append("&");
            }
        }

        int signIdx = addedParams ? sb.toString().length() - 1 : sb.toString().length();
        URL u = new URL(sb.toString().substring(0, signIdx));

        HttpURLConnection con;

        // With isFlagBigS the connection is cast to HttpsURLConnection, so the URL must be https
        // or the cast fails. Only URLs that contain the HOST_NAME value get the pinned socket
        // factory and ZangiHostnameVerifier; other hosts keep the platform defaults.
        if (AppConstants.isFlagBigS) {
            HttpsURLConnection sslCon = (HttpsURLConnection) u.openConnection();
            con = sslCon;
            if (url.contains(ZangiWrapper.getUrlByType(HOST_NAME.ordinal()))) {
                SSLSocketFactory sslSocketFactory = CertificatePinningTrustManager.Companion.getFactory();
                sslCon.setSSLSocketFactory(sslSocketFactory);
                sslCon.setHostnameVerifier(new ZangiHostnameVerifier());
            }
        } else {
            con = (HttpURLConnection) u.openConnection();
        }

        // Sent on every GET whatever isNewApi holds: the identity display name, the stored
        // password as the access token (empty string if none is stored) and the PREFIX value.
        con.setRequestProperty("x-access-number", AppUtils.getIdentityDisplayName());
        con.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        con.setRequestProperty("x-access-prefix", ZangiWrapper.getUrlByType(PREFIX.ordinal()));
        con.setRequestProperty("Content-Type", "application/json");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int readed = 0;
        // Reads in 16 KB chunks into a growing in-memory buffer; the full body is held in memory
        // before it is returned.
        byte[] buffer = new byte[16384];
        try {
            while ((readed = con.getInputStream().read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, readed);
            }
        } finally {
            // disconnect runs even when reading throws, and the exception still reaches the
            // caller.
            con.disconnect();
        }
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Posts a ready-made string body, as used by postJsonRequest. Unlike sendPostRequest, it sets
     * no Content-Type, timeouts or prefix header, and IOExceptions from writing or reading go
     * straight to the caller.
     */
    protected synchronized byte[] sendPostRaw(String url, String content) throws IOException {
        // Content-Length has to count bytes, not characters: a body of "é" is one char but two
        // UTF-8 bytes, so the header says 2.
        final byte[] byteContent = content.getBytes("UTF-8");
        int contentLength = byteContent.length;

        URL u = new URL(url);
        HttpURLConnection con;
        if (AppConstants.isFlagBigS) {
            HttpsURLConnection sslCon = (HttpsURLConnection) u.openConnection();
            con = sslCon;
            if (url.contains(ZangiWrapper.getUrlByType(HOST_NAME.ordinal()))) {
                SSLSocketFactory sslSocketFactory = CertificatePinningTrustManager.Companion.getFactory();
                sslCon.setSSLSocketFactory(sslSocketFactory);
                sslCon.setHostnameVerifier(new ZangiHostnameVerifier());
            }
        } else {
            con = (HttpURLConnection) u.openConnection();
        }
        con.setDoOutput(true);
        // Redirects are not followed, so a 3xx reply is read as it is and is not re-sent to
        // another location.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("POST");
        // New-API servers get the x-access-number and x-access-token headers; older ones get Basic
        // auth from addBasicAuth.
        if (AppConstants.isNewApi) {
            con.setRequestProperty("x-access-number", AppUtils.getIdentityDisplayName());
            con.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        } else {
            addBasicAuth(con);
        }
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        con.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        con.setRequestProperty("Accept-Charset", "utf-8");
        con.setRequestProperty("Content-Length", Integer.toString(contentLength));
        con.setUseCaches(false);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(byteContent);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int readed;
        byte[] buffer = new byte[16384];
        while ((readed = con.getInputStream().read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, readed);
        }
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Sends the map as an application/x-www-form-urlencoded POST body. The query must not be null,
     * because the loop reads its entries with no check. Read errors are logged and swallowed, so a
     * failed reply comes back as whatever bytes arrived, possibly an empty array.
     */
    protected synchronized byte[] sendPostRequest(String url, Map<String, String> query) throws IOException {
        StringBuffer qs = new StringBuffer();
        // The body keeps the trailing "&": {k: "v"} becomes "k=v&". A HashMap gives no fixed order
        // for the pairs; a LinkedHashMap keeps them in insertion order.
        for (Map.Entry<String, String> param : query.entrySet()) {
            qs.append(param.getKey());
            qs.append("=");
            qs.append(URLEncoder.encode(param.getValue()));
            qs.append("&");
        }
        final byte[] byteContent = qs.toString().getBytes("UTF-8");
        int contentLength = byteContent.length;

        URL u = new URL(url);
        HttpURLConnection con;
        if (AppConstants.isFlagBigS) {
            HttpsURLConnection sslCon = (HttpsURLConnection) u.openConnection();
            con = sslCon;
            if (url.contains(ZangiWrapper.getUrlByType(HOST_NAME.ordinal()))) {
                SSLSocketFactory sslSocketFactory = CertificatePinningTrustManager.Companion.getFactory();
                sslCon.setSSLSocketFactory(sslSocketFactory);
                sslCon.setHostnameVerifier(new ZangiHostnameVerifier());
            }
        } else {
            con = (HttpURLConnection) u.openConnection();
        }
        // Both connect and read time out after 50000 ms, that is 50 seconds; the GET, DELETE and
        // raw POST paths set no timeout and use the connection defaults.
        con.setConnectTimeout(50000);
        con.setReadTimeout(50000);
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("POST");
        if (AppConstants.isNewApi) {
            con.setRequestProperty("x-access-number", AppUtils.getIdentityDisplayName());
            con.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));

            // Consumes the one-shot flag set by joinNetwork, so only this one POST carries
            // x-access-prefix. In old-API mode the flag is not read here and stays set.
            if (prefixHeaderPending) {
                prefixHeaderPending = false;
                String prefix = ZangiWrapper.getUrlByType(PREFIX.ordinal());
                con.setRequestProperty("x-access-prefix", prefix);
            }
        } else {
            addBasicAuth(con);
        }
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        con.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        con.setRequestProperty("Accept-Charset", "utf-8");
        con.setRequestProperty("Content-Length", Integer.toString(contentLength));
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setUseCaches(false);
        con.setDoInput(true);
        con.setDoOutput(true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(byteContent);
            // Closing the writer finishes the request body before the reply is read.
            wr.close();

            int readed;
            byte[] buffer = new byte[1024];
            try {
                while ((readed = con.getInputStream().read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, readed);
                }
            } catch (Exception ex) {
                Logger.error(TAG, ex.getLocalizedMessage());
            }
        } finally {
            con.disconnect();
        }
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Sends the query as URL parameters with a DELETE-style method, using the same headers as
     * sendGetRequest. It is reached only through sendRequest when useDeleteNext is set.
     */
    protected synchronized byte[] sendDeleteRequest(String url, Map<String, String> query) throws IOException {
        StringBuffer sb = new StringBuffer(url);
        if (query != null && query.size() > 0) {
            sb.append("?");
            for (Map.Entry<String, String> param : query.entrySet()) {
                sb.append(param.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(param.getValue()));
                sb.append("&");
            }
        }
        // Removes the final character of the built URL, which is the trailing "&" when parameters
        // were added.
        URL u = new URL(sb.toString().substring(0, sb.toString().length() - 1));

        HttpURLConnection con;

        if (AppConstants.isFlagBigS) {
            HttpsURLConnection sslCon = (HttpsURLConnection) u.openConnection();
            con = sslCon;
            if (url.contains(ZangiWrapper.getUrlByType(HOST_NAME.ordinal()))) {
                SSLSocketFactory sslSocketFactory = CertificatePinningTrustManager.Companion.getFactory();
                sslCon.setSSLSocketFactory(sslSocketFactory);
                sslCon.setHostnameVerifier(new ZangiHostnameVerifier());
            }
        } else {
            con = (HttpURLConnection) u.openConnection();
        }
        con.setRequestMethod("delete");
        con.setRequestProperty("x-access-number", AppUtils.getIdentityDisplayName());
        con.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        con.setRequestProperty("x-access-prefix", ZangiWrapper.getUrlByType(PREFIX.ordinal()));
        con.setRequestProperty("Content-Type", "application/json");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int readed;
        byte[] buffer = new byte[16384];
        while ((readed = con.getInputStream().read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, readed);
        }
        baos.flush();
        return baos.toByteArray();
    }

    @SuppressWarnings("unchecked")
    protected <T> T sendRequest(String url, Map<String, String> query, TypeReference<?> typeReference, boolean needTransferToRTMP) {
        if (!needTransferToRTMP) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Unknown JSON fields are ignored, so extra fields from the server do not make
                // parsing fail. This is set only on the HTTP branch's mapper; the RTMP branch uses
                // a fresh mapper with the default setting.
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                byte[] response = null;

                // query.keySet() here means a null map throws at once and ends in the catch below,
                // so the method returns null.
                Logger.info("hayko", "!!!!!getResponse HTTP data" + query.keySet());
                Logger.info("hayko", "!!!!!getResponse HTTP start URL=" + url);
                // The GET flag is checked before the DELETE flag, so if both are set the request
                // goes by GET and useDeleteNext stays set for a later call. With neither set, the
                // request is a form POST.
                if (useGetNext) {
                    useGetNext = false;
                    response = sendGetRequest(url, query);
                } else {
                    if (useDeleteNext) {
                        useDeleteNext = false;
                        response = sendDeleteRequest(url, query);
                    } else {
                        response = sendPostRequest(url, query);
                    }
                }

                Logger.info("hayko", "!!!!!getResponse HTTP end =" + new String(response));
                // A reply containing this text makes the client register again with the stored
                // username and password, but only in old-API mode. The re-register result is
                // discarded, and the original reply is still parsed and returned below.
                if(new String(response).contains("User is not logged in")){
                    String userName = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                    String userPassword = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
                    if(!AppConstants.isNewApi){
                        String engineVersion = ZangiWrapper.getUrlByType(ENGINE_VERSION.ordinal());
                        registerUser(userName, userPassword, engineVersion);
                    }
                }

                // Parses the raw bytes into the caller's type. A malformed or empty body throws,
                // and the catch turns that into a null return.
                return (T) mapper.readValue(response, typeReference);
            } catch (Exception e) {
                Logger.info("hayko", "!!!!!getResponse HTTP end =error.getMessage " + e.getMessage());
                Logger.info("hayko", "!!!!!getResponse HTTP end =error " + e);
                String em = e.getMessage() != null ? e.getMessage() : "NullPointerException";
                Logger.error(TAG, em);
                Logger.infoWithThrowable(TAG, em, e);
            }
        } else {
            // Each request gets its own key in pendingRequests, also when two start in the same
            // millisecond (the block picker unblocks and blocks at once).
            useGetNext = false;
            // The UUID is the key of this request in pendingRequests and is the session id passed
            // to ZangiWrapper.httpRequest.
            String sessionId = java.util.UUID.randomUUID().toString();
            try {
                // When signaling is down, nothing is sent and the caller gets null. The finally
                // block still runs and removes the key, which was never added.
                if (!ZangiEngine.getInstance().getSignalingService().isConnected()) {
                    Logger.info(TAG, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                    return null;
                } else {
                    SyncMonitor wait = new SyncMonitor();

                    ObjectMapper mapper = new ObjectMapper();

                    // The map is sent as a JSON object, so {token: "abc"} travels as
                    // {"token":"abc"}; keys, not form encoding, carry the names here.
                    String jsonString = mapper.writeValueAsString(query);
                    // The monitor is registered before httpRequest is called, so it is already in
                    // the map when the native side starts on the request.
                    pendingRequests.put(sessionId, wait);
                    Logger.info(TAG, "!!!!!getResponse RTMP start URL=" + url);
                    ZangiWrapper.httpRequest(sessionId, url, jsonString);
                    wait.release();
                    Logger.info(TAG, "!!!!!getResponse RTMP end");
                    ObjectMapper objectMapper = new ObjectMapper();
                    // After the wait, the monitor's getSessionId value is read as the reply JSON;
                    // null means no reply text, and the caller gets null.
                    if (wait.getSessionId() == null) return null;
                    T res = (T) objectMapper.readValue(wait.getSessionId(), typeReference);
                    return res;
                }

            } catch (Exception e) {
                String em = e.getMessage() != null ? e.getMessage() : "NullPointerException";
                Logger.error(TAG, em);
                Logger.infoWithThrowable(TAG, em, e);
            } finally {
                // Removes the entry on every exit from this branch: success, early return or
                // exception.
                pendingRequests.remove(sessionId);
            }
            return null;
        }
        return null;
    }


    /**
     * Registers or re-registers an account with fixed "android" = "1". With isFlagS it also sends
     * an empty reseller and uses the REGISTER3 endpoint; otherwise it uses REGISTER_USER.
     * sendRequest calls this itself when a reply says the user is not logged in.
     */
    public ServiceResult<LoginResultItem> registerUser(String username, String password, String version) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("password", password);
        paramsMap.put("version", version);
        paramsMap.put("username", username);
        paramsMap.put("android", "1");
        if (AppConstants.isFlagS) {
            paramsMap.put("reseller", "");
            return sendRequest(getUrlByType(REGISTER3.ordinal()), paramsMap, new TypeReference<ServiceResult<LoginResultItem>>() {
            }, false);
        }
        return sendRequest(getUrlByType(REGISTER_USER.ordinal()), paramsMap, new TypeReference<ServiceResult<LoginResultItem>>() {
        }, false);

    }

    /**
     * Sends the nickname, both password fields and the device details to the nickname sign-in
     * endpoint; "dev" is "1" when isDevService is true and "0" otherwise. forceToRtmp picks the
     * native channel over HTTP.
     */
    public ServiceResult<SignInResponse> signInByNickname(String nickname,
                                                          String password,
                                                          String repeatPassword,
                                                          String regionCode,
                                                          String deviceImei,
                                                          String deviceName,
                                                          String platformVersion,
                                                          String applicationVersion,
                                                          String engineVersion,
                                                          String deviceLanguage,
                                                          String platform,
                                                          String devicePushToken,
                                                          boolean isDevService,
                                                          boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("nickname", nickname);
        paramsMap.put("password", password);
        paramsMap.put("repeatPassword", repeatPassword);
        paramsMap.put("regionCode", regionCode);
        paramsMap.put("device_token", deviceImei);
        paramsMap.put("device_name", deviceName);
        paramsMap.put("platform_version", platformVersion);
        paramsMap.put("app_version", applicationVersion);
        paramsMap.put("engine_version", engineVersion);
        paramsMap.put("language", deviceLanguage);
        paramsMap.put("platform", platform);
        paramsMap.put("pushToken", devicePushToken);
        paramsMap.put("dev", isDevService ? "1" : "0");
        return sendRequest(getUrlByType(SIGN_IN_BY_NICKNAME.ordinal()), paramsMap, new TypeReference<ServiceResult<SignInResponse>>() {
        }, forceToRtmp);
    }

    /**
     * Same device fields as signInByNickname without repeatPassword, to a separate endpoint. Here
     * "dev" comes from AppConstants.isTestingMode.
     */
    public ServiceResult<SignInResponse> signInByNicknamePass(String nickname,
                                                              String password,
                                                              String regionCode,
                                                              String deviceImei,
                                                              String deviceName,
                                                              String platformVersion,
                                                              String applicationVersion,
                                                              String engineVersion,
                                                              String deviceLanguage,
                                                              String platform,
                                                              String devicePushToken,
                                                              boolean isDevService,
                                                              boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("nickname", nickname);
        paramsMap.put("password", password);
        paramsMap.put("regionCode", regionCode);
        paramsMap.put("device_token", deviceImei);
        paramsMap.put("device_name", deviceName);
        paramsMap.put("platform_version", platformVersion);
        paramsMap.put("app_version", applicationVersion);
        paramsMap.put("engine_version", engineVersion);
        paramsMap.put("language", deviceLanguage);
        paramsMap.put("platform", platform);
        paramsMap.put("pushToken", devicePushToken);
        paramsMap.put("dev", AppConstants.isTestingMode ? "1" : "0");
        return sendRequest(getUrlByType(SIGN_IN_BY_NICKNAME_PASS.ordinal()), paramsMap, new TypeReference<ServiceResult<SignInResponse>>() {
        }, forceToRtmp);
    }

    /**
     * Starts attaching an email to the account; platformIdStr is always "2".
     */
    public ServiceResult<SignInResponse> updateEmailAttribute(String email, String regionCode, String language, boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("email", email);
        paramsMap.put("regionCode", regionCode);
        paramsMap.put("language", language);
        paramsMap.put("platformIdStr", "2");
        return sendRequest(getUrlByType(UPDATE_EMAIL_ATTRIBUTE.ordinal()), paramsMap, new TypeReference<ServiceResult<SignInResponse>>() {
        }, forceToRtmp);
    }

    /**
     * Sends the code from the email to the endpoint that confirms it; the pair with
     * updateEmailAttribute makes up the email setup flow.
     */
    public ServiceResult<SignInResponse> validateEmailAttribute(String email, String verifyCode, boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("email", email);
        paramsMap.put("verifyCode", verifyCode);
        return sendRequest(getUrlByType(VALIDATE_EMAIL_ATTRIBUTE.ordinal()), paramsMap, new TypeReference<ServiceResult<SignInResponse>>() {
        }, forceToRtmp);
    }

    /**
     * Asks the server to start password recovery for the nickname; the platformId sent is the
     * fixed string "2".
     */
    public ServiceResult<SignInResponse> forgotPassword(String nickname, String platformId, boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("nickname", nickname);
        paramsMap.put("platformId", "2");
        return sendRequest(getUrlByType(FORGOT_PASSWORD.ordinal()), paramsMap, new TypeReference<ServiceResult<SignInResponse>>() {
        }, forceToRtmp);
    }

    /**
     * Sends the recovery code; the value passed as password goes out as verifyCode, and the
     * username as nickname.
     */
    public ServiceResult<String> forgotPasswordSetPin(String username, String password, boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("nickname", username);
        paramsMap.put("verifyCode", password);
        return sendRequest(getUrlByType(FORGOT_PASSWORD_SET_PIN.ordinal()), paramsMap, new TypeReference<ServiceResult<String>>() {
        }, forceToRtmp);
    }

    /**
     * Finishes password recovery: the token from the recovery step, the new password twice and the
     * device details. voipPushToken is always sent empty.
     */
    public ServiceResult<SignInResponse> forgotPasswordUpdatePassword(String token,
                                                                      String nickname,
                                                                      String password,
                                                                      String repeat_password,
                                                                      String regionCode,
                                                                      String deviceImei,
                                                                      String deviceName,
                                                                      String platformVersion,
                                                                      String applicationVersion,
                                                                      String engineVersion,
                                                                      String deviceLanguage,
                                                                      String platform,
                                                                      String devicePushToken,
                                                                      boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("nickname", nickname);
        paramsMap.put("token", token);
        paramsMap.put("password", password);
        paramsMap.put("repeatPassword", repeat_password);
        paramsMap.put("regionCode", regionCode);
        paramsMap.put("device_token", deviceImei);
        paramsMap.put("device_name", deviceName);
        paramsMap.put("platform_version", platformVersion);
        paramsMap.put("app_version", applicationVersion);
        paramsMap.put("engine_version", engineVersion);
        paramsMap.put("language", deviceLanguage);
        paramsMap.put("platform", platform);
        paramsMap.put("pushToken", devicePushToken);
        paramsMap.put("voipPushToken", "");
        paramsMap.put("dev", AppConstants.isTestingMode ? "1" : "0");
        return sendRequest(getUrlByType(FORGOT_PASSWORD_UPDATE_PASSWORD.ordinal()), paramsMap, new TypeReference<ServiceResult<SignInResponse>>() {
        }, forceToRtmp);
    }

    /**
     * Registers the push token with the server. The new API uses pushToken, versions, platform "2"
     * and resource; the old API uses deviceID, "android" = "true" and version. Always sent over
     * HTTP.
     */
    public ServiceResult<String> registerPushNotification(String devicePushToken, String engineVersion, String osVersion, String appVersion, String resource) throws IOException {
        Logger.info(TAG, "registerPushNotification");
        Map<String, String> params = new HashMap<String, String>();
        if (AppConstants.isNewApi) {
            params.put("pushToken", devicePushToken);
            params.put("voipPushToken", "");
            params.put("engineVersion", engineVersion);
            params.put("appVersion", appVersion);
            params.put("platform", "2");
            params.put("platform_version", osVersion);
            params.put("resource", resource);
        } else {
            params.put("deviceID", devicePushToken);
            params.put("android", "true");
            params.put("version", engineVersion);
            params.put("osVersion", osVersion);
        }

        return sendRequest(getUrlByType(REGISTER_PUSH_NOTIFICATION.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Email and password sign-in with the same device fields as the nickname sign-ins; "dev"
     * follows AppConstants.isTestingMode.
     */
    public ServiceResult<SignInResponse> signInByEmailPassword(String email,
                                                               String password,
                                                               String deviceImei,
                                                               String deviceName,
                                                               String platformVersion,
                                                               String applicationVersion,
                                                               String engineVersion,
                                                               String deviceLanguage,
                                                               String platform, String devicePushToken,
                                                               boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("email", email);
        paramsMap.put("password", password);
        paramsMap.put("device_token", deviceImei);
        paramsMap.put("device_name", deviceName);
        paramsMap.put("platform_version", platformVersion);
        paramsMap.put("app_version", applicationVersion);
        paramsMap.put("engine_version", engineVersion);
        paramsMap.put("language", deviceLanguage);
        paramsMap.put("platform", platform);
        paramsMap.put("pushToken", devicePushToken);
        paramsMap.put("dev", AppConstants.isTestingMode ? "1" : "0");
        return sendRequest(getUrlByType(SIGN_IN_BY_EMAIL_PASSWORD.ordinal()), paramsMap, new TypeReference<ServiceResult<SignInResponse>>() {
        }, forceToRtmp);
    }

    /**
     * Signs in with an emailed PIN; the PIN goes out as verifyCode, and the reply is read as an
     * EmailRegistrationResponse.
     */
    public ServiceResult<EmailRegistrationResponse> signInByEmail(String regionCode, String deviceName, String platformVersion, String appVersion, String platform, String deviceToken, String pinCode, String email, String engineVersion, String language, boolean isRtmp) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("regionCode", regionCode);
        param.put("device_name", deviceName);
        param.put("platform_version", platformVersion);
        param.put("app_version", appVersion);
        param.put("platform", platform);
        param.put("device_token", deviceToken);
        param.put("verifyCode", pinCode);
        param.put("email", email);
        param.put("engine_version", engineVersion);
        param.put("language", language);
        return sendRequest(getUrlByType(SIGN_IN_BY_EMAIL.ordinal()), param, new TypeReference<ServiceResult<EmailRegistrationResponse>>() {
        }, isRtmp);
    }

    /**
     * New-API servers get countryCode and regionCode, the latter filled from scanOpID; older ones
     * get language instead. Both use the GET_VERIFY endpoint.
     */
    public ServiceResult<String> requestVerifyCodeForUser(String username, String countryCode, String language, String scanOpID, boolean forceToRtmp) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("username", username);
        if (AppConstants.isNewApi) {
            param.put("countryCode", countryCode);
            param.put("regionCode", scanOpID);
        } else {
            param.put("language", language);
        }
        String u = getUrlByType(GET_VERIFY.ordinal());
        return sendRequest(u, param, new TypeReference<ServiceResult<String>>() {
        }, forceToRtmp);
    }


    /**
     * The whole Contact is serialized to JSON by Jackson and sent as one form field named
     * "contact".
     */
    public ServiceResult<String> addToFavorite(Contact selected, boolean isRtmp) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper object = new ObjectMapper();
        params.put("contact", object.writeValueAsString(selected));
        return sendRequest(getUrlByType(ADD_TO_FAVORITE.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, isRtmp);
    }

    /**
     * Always adds "nullCheck" = "1" beside currency and country code.
     */
    public ServiceResult<RateResponse> getPrices(String currency, String countryCode, boolean forceToRtmp) throws IOException {

        Map<String, String> param = new HashMap<String, String>();
        param.put("currency", currency);
        param.put("countryCode", countryCode);
        param.put("nullCheck", "1");
        ObjectMapper obj = new ObjectMapper();
        return sendRequest(getUrlByType(PRICES.ordinal()), param, new TypeReference<ServiceResult<RateResponse>>() {
        }, forceToRtmp);
    }

    /**
     * Sets useGetNext so the HTTP path sends a GET. The LinkedHashMap keeps username before amount
     * in the URL; the contact argument is sent as the amount.
     */
    public ServiceResult<Boolean> addCreditTransfer(String number, String contact, boolean isUseRtmp) {
        useGetNext = true;
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("username", number);
        params.put("amount", contact);
        return sendRequest(getUrlByType(ADD_CREDIT_TRANSFER.ordinal()), params, new TypeReference<ServiceResult<Boolean>>() {
        }, isUseRtmp);
    }

    /**
     * GET request with no parameters, because of useGetNext; with isUserRtmp the flag is cleared
     * and the request goes over RTMP.
     */
    ServiceResult<ArrayList<PaidListInfoItem>> getCallHistory(boolean isUserRtmp) {
        useGetNext = true;
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(GET_CALL_HISTORY.ordinal()), params, new TypeReference<ServiceResult<ArrayList<PaidListInfoItem>>>() {
        }, isUserRtmp);
    }

    ServiceResult<ArrayList<CreditListInoItem>> getPaymentHistory(boolean isUserRtmp) {
        useGetNext = true;
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(GET_PAYMENT_HISTORY.ordinal()), params, new TypeReference<ServiceResult<ArrayList<CreditListInoItem>>>() {
        }, isUserRtmp);
    }

    /**
     * Unlike the join and leave calls, this sets no GET flag, so over HTTP it is a form POST with
     * an empty body.
     */
    ServiceResult<ArrayList<LinkedTreeMap<String, String>>> getJoinedServices(boolean isUserRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(GET_JOINED_SERVICES.ordinal()), params, new TypeReference<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>() {
        }, isUserRtmp);
    }

    /**
     * useGetNext makes this a GET with serviceId in the URL.
     */
    ServiceResult<Map<String, String>> joinServices(String serviceId, boolean isUserRtmp) {
        useGetNext = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("serviceId", serviceId);
        return sendRequest(getUrlByType(JOIN_SERVICES.ordinal()), params, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, isUserRtmp);
    }

    ServiceResult<Object> leaveServices(String serviceId, boolean isUserRtmp) {
        useGetNext = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("serviceId", serviceId);
        return sendRequest(getUrlByType(LEAVE_SERVICES.ordinal()), params, new TypeReference<ServiceResult<Object>>() {
        }, isUserRtmp);
    }

    ServiceResult<Map<String, String>> getServicesByToken(String token, boolean isUserRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        return sendRequest(getUrlByType(GET_SERVICES_BY_TOKEN.ordinal()), params, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, isUserRtmp);
    }

    /**
     * Posts the query string as a raw body over HTTP. The TypeReference names List while the
     * method returns ArrayList; Jackson builds an ArrayList for a List target, which is what the
     * caller receives.
     */
    public ServiceResult<ArrayList<SearchWithNickNameRequestUserModel>> searchUser(String query) {
        return postJsonRequest(getUrlByType(SEARCH_USER.ordinal()), query, new TypeReference<ServiceResult<List<SearchWithNickNameRequestUserModel>>>() {
        });
    }

    /**
     * Both values are JSON-encoded: the list becomes a JSON array and the constant 1 becomes "1".
     * If serialization fails, the trace is printed and the request is sent without those fields.
     */
    public ServiceResult<List<String>> checkNumbers(List<String> contactsForSync, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            params.put("contacts", mapper.writeValueAsString(contactsForSync));
            params.put("list", mapper.writeValueAsString(1));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return sendRequest(getUrlByType(CHECK_NUMBERS.ordinal()), params, new TypeReference<ServiceResult<List<String>>>() {
        }, http);
    }

    /**
     * Each list is sent only when non-empty, so two empty lists send no fields. Neither list may
     * be null, because isEmpty is called on each.
     */
    public ServiceResult<List<ResultBody>> checkUsers(List<String> emailList, List<String> numberList, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            if (!emailList.isEmpty()) {
                params.put("emailList", mapper.writeValueAsString(emailList));
            }
            if (!numberList.isEmpty()) {
                params.put("numberList", mapper.writeValueAsString(numberList));
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return sendRequest(getUrlByType(CHECK_USER.ordinal()), params, new TypeReference<ServiceResult<List<ResultBody>>>() {
        }, http);
    }

    public ServiceResult<String> checkIsPasswordExist(String phone, String email, String countryPrefix) {
        Map<String, String> params = new HashMap<String, String>();

        // The number sent is the prefix joined to the phone with no separator, for example "1" +
        // "5550100" gives "15550100". Empty or null phone or email fields are left out.
        if (!TextUtils.isEmpty(phone)) {
            params.put("number", countryPrefix + phone);
        }

        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }

        return sendRequest(getUrlByType(CHECK_IS_PASSWORD_EXIST.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Sends the local key material to the server; the three int ids go out as decimal strings.
     * Always over HTTP.
     */
    public ServiceResult<Boolean> addCryptKey(String aliceIdentityKey, String alicePreKeyBundleKey, String alicePreKeyBundleKeySignature, String aliceSignedPreKeyBundleKey, int preKeyID, int alicePreKeyID, int aliceRegistrationId) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("identityKeyPublic", aliceIdentityKey);
        params.put("signedKeyPublic", alicePreKeyBundleKey);
        params.put("signedPreKeySignature", alicePreKeyBundleKeySignature);
        params.put("sessionKeyPublic", aliceSignedPreKeyBundleKey);
        params.put("signedPreKeyId", String.valueOf(preKeyID));
        params.put("sessionPreKeyId", String.valueOf(alicePreKeyID));
        params.put("registrationId", String.valueOf(aliceRegistrationId));

        // Logs every key and value at debug level before sending.
        for (String key : params.keySet()) {
            String value = params.get(key);
            Logger.debug(TAG, "addCryptKey = " + key + " value = " + value);
        }

        return sendRequest(getUrlByType(ADD_CRYPT_KEY.ordinal()), params, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    /**
     * Fetches the key material published for one number; always over HTTP.
     */
    public ServiceResult<SendKeysJson> getCryptKey(String identityId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("number", identityId);

        return sendRequest(getUrlByType(GET_CRYPT_KEY.ordinal()), params, new TypeReference<ServiceResult<SendKeysJson>>() {
        }, false);
    }

    /**
     * Calls the block endpoint and turns its integer body into a boolean: 1 gives true, any other
     * number gives false.
     */
    public ServiceResult<Boolean> blockContacts(List<String> contacts, String action, boolean rtmp) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        params.put("contacts", mapper.writeValueAsString(contacts));
        params.put("action", action);

        ServiceResult<Integer> response = sendRequest(getUrlByType(BLOCK_CONTACTS.ordinal()), params, new TypeReference<ServiceResult<Integer>>() {
        }, rtmp);

        ServiceResult<Boolean> result = null;
        // A null reply from sendRequest gives null here too. A reply without a body keeps message
        // and status but leaves the boolean body unset.
        if (response != null) {
            result = new ServiceResult<Boolean>();
            result.setMessage(response.getMessage());
            result.setStatus(response.getStatus());
            if (response.getBody() != null) {
                result.setBody(response.getBody() == 1);
            }
        }

        return result;
    }

    /**
     * Empty form POST over HTTP, or an empty JSON object over RTMP, to the location endpoint.
     */
    public ServiceResult<Map<String, String>> getLocation(boolean useRtmp) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(LOCATION.ordinal()), params, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, useRtmp);
    }

    /**
     * Sends the token as deviceID with "android" = "true", matching the old-API fields of
     * registerPushNotification.
     */
    public ServiceResult<String> unRegisterPushNotification(String devicePushToken, boolean http) {
        Logger.info(TAG, "unRegisterPushNotification");
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceID", devicePushToken);
        params.put("android", "true");

        return sendRequest(getUrlByType(UNREGISTER_PUSH_NOTIFICATION.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, http);
    }

    /**
     * Always over HTTP; the reply is read as a LoginResultItem, like registerUser.
     */
    public ServiceResult<LoginResultItem> setPassword(String password) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("password", password);
        return sendRequest(getUrlByType(SET_PASSWORD.ordinal()), params, new TypeReference<ServiceResult<LoginResultItem>>() {
        }, false);
    }

    /**
     * The caller builds the whole parameter map; it is sent unchanged.
     */
    public ServiceResult<UserRegistrationStatus> getUserRegistrationStatus(Map<String, String> params, boolean isUseRtmp) {
        return sendRequest(getUrlByType(GET_USER_REGISTRATION_STATUS.ordinal()), params, new TypeReference<ServiceResult<UserRegistrationStatus>>() {
        }, isUseRtmp);
    }

    public ServiceResult<Boolean> isUserRegistered(String phone, boolean isUseRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("number", phone);
        return sendRequest(getUrlByType(IS_USER_REGISTERED.ordinal()), params, new TypeReference<ServiceResult<Boolean>>() {
        }, isUseRtmp);
    }

    /**
     * A null imageId is sent as an empty "img" value, so the field is always present.
     */
    public ServiceResult<Boolean> editProfile(String fname, String lname, String imageId, boolean isUserRtmp) {
        Map<String, String> type = new HashMap<String, String>();
        type.put("fName", fname);
        type.put("lName", lname);
        if (imageId == null) {
            imageId = "";
        }
        type.put("img", imageId);
        return sendRequest(getUrlByType(PROFILE_EDIT.ordinal()), type, new TypeReference<ServiceResult<Boolean>>() {
        }, isUserRtmp);
    }

    /**
     * join is sent as "1" or "0". The transport argument is fixed to true, so this request always
     * goes over the native channel and returns null while signaling is disconnected.
     */
    public ServiceResult<Boolean> setUserSettings(boolean join) throws IOException {
        Map<String, String> type = new HashMap<String, String>();
        type.put("join", join ? "1" : "0");
        return sendRequest(getUrlByType(SET_USER_SETTINGS.ordinal()), type, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
    }

    public ServiceResult<String> changeNickname(String nickname, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("nickname", nickname);
        return sendRequest(getUrlByType(CHANGE_NIKE_NAME.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, http);
    }

    /**
     * The second argument is sent as regionCode.
     */
    public ServiceResult<String> validateByEmail(String originalEmail, String userName, boolean http) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("email", originalEmail);
        param.put("regionCode", userName);
        return sendRequest(getUrlByType(VALIDET_BY_EMAIL.ordinal()), param, new TypeReference<ServiceResult<String>>() {
        }, http);
    }

    /**
     * Password sign-in keyed by username; "dev" follows AppConstants.isTestingMode.
     */
    public ServiceResult<SignInResponse> signInByPassword(String username, String password, String deviceImei, String deviceName, String platformVersion, String applicationVersion, String engineVersion, String deviceLanguage, String platform, String devicePushToken, boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("username", username);
        paramsMap.put("password", password);
        paramsMap.put("device_token", deviceImei);
        paramsMap.put("device_name", deviceName);
        paramsMap.put("platform_version", platformVersion);
        paramsMap.put("app_version", applicationVersion);
        paramsMap.put("engine_version", engineVersion);
        paramsMap.put("language", deviceLanguage);
        paramsMap.put("platform", platform);
        paramsMap.put("pushToken", devicePushToken);
        paramsMap.put("dev", AppConstants.isTestingMode ? "1" : "0");
        return sendRequest(getUrlByType(SIGN_IN_BY_PASSWORD.ordinal()), paramsMap, new TypeReference<ServiceResult<SignInResponse>>() {
        }, forceToRtmp);
    }

    /**
     * The password argument is sent as verifyCode, so this is a code-based sign-in with country
     * and region codes attached.
     */
    public ServiceResult<SignInResponse> signInVn(String username, String password, String deviceImei, String deviceName, String platformVersion, String applicationVersion, String engineVersion, String deviceLanguage, String platform, String devicePushToken, String countryCode, String regionCode, boolean forceToRtmp) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("username", username);
        paramsMap.put("verifyCode", password);
        paramsMap.put("device_token", deviceImei);
        paramsMap.put("device_name", deviceName);
        paramsMap.put("platform_version", platformVersion);
        paramsMap.put("app_version", applicationVersion);
        paramsMap.put("engine_version", engineVersion);
        paramsMap.put("language", deviceLanguage);
        paramsMap.put("platform", platform);
        paramsMap.put("pushToken", devicePushToken);
        paramsMap.put("countryCode", countryCode);
        paramsMap.put("regionCode", regionCode);
        paramsMap.put("dev", AppConstants.isTestingMode ? "1" : "0");
        return sendRequest(getUrlByType(SIGN_IN_VN.ordinal()), paramsMap, new TypeReference<ServiceResult<SignInResponse>>() {
        }, forceToRtmp);
    }

    public ServiceResult<Boolean> checkAndroidPayments(String bucketId, boolean isUserRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("bucketId", bucketId);
        return sendRequest(getUrlByType(ANDROID_PAYMENTS.ordinal()), params, new TypeReference<ServiceResult<Boolean>>() {
        }, isUserRtmp);
    }

    public ServiceResult<String> deleteRoamingNumberIso(String country, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("country", country);
        return sendRequest(getUrlByType(DELETE_ROAMING_NUMBER_ISO.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, http);
    }

    public ServiceResult<String> setRoamingActiveIso(String country, boolean http) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("country", country);
        return sendRequest(getUrlByType(SET_ROAMING_ACTIVE_ISO.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, http);
    }

    /**
     * The roaming entry is serialized whole to JSON and sent as the single "roamingNumber" field.
     */
    public ServiceResult<String> editRoamingNumberIso(ZangiRoamingNumber del, boolean http) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        params.put("roamingNumber", mapper.writeValueAsString(del));
        return sendRequest(getUrlByType(EDIT_ROAMING_NUMBER_ISO.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, http);

    }

    public ServiceResult<CallBackCallOutPriceName> getCallPrice(String phone, boolean isUseRtmp) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper object = new ObjectMapper();
        params.put("number", phone);
        return sendRequest(getUrlByType(GET_CALL_PRICE.ordinal()), params, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {
        }, isUseRtmp);
    }

    public ServiceResult<String> sendSms(String phone, String msg, boolean isUserRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("to", phone);
        params.put("message", msg);
        return sendRequest(getUrlByType(SEND_SMS.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, isUserRtmp);
    }

    public ServiceResult<String> requestCallback(String phone, boolean http) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("callee", phone);
        return sendRequest(getUrlByType(CALLBACK.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, http);
    }

    /**
     * Sends the fixed "android" = "1"; the boolean argument selects the native channel when true.
     */
    public ServiceResult<String> requestVerifyCode(String phone,
                                                   String language,
                                                   String countryCode,
                                                   String audio,
                                                   boolean isNumberFree) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("username", phone);
        param.put("language", language);
        param.put("audio", audio);
        param.put("android", "1");
        param.put("countryCode", countryCode);
        return sendRequest(getUrlByType(GET_VERIFY.ordinal()), param, new TypeReference<ServiceResult<String>>() {
        }, isNumberFree);
    }

    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingCountries(boolean isUserRtmp) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(GET_ROAMING_LIST_ISO.ordinal()), params, new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
        }, isUserRtmp);
    }


    /**
     * Amount and currency go out only when both are non-null; if either is null, both are left
     * out. useRTMP is a local false, so this is always HTTP.
     */
    public ServiceResult<Boolean> verifySubscription(String packageName, String subscriptionId, String token, String strAmount, String strCurrencyCode) throws IOException {
        boolean useRTMP = false;
        Map<String, String> params = new HashMap<String, String>();
        params.put("packageName", packageName);
        params.put("productId", subscriptionId);
        params.put("token", token);
        if (strAmount != null && strCurrencyCode != null) {
            params.put("amount", strAmount);
            params.put("currency", strCurrencyCode);
        }
        return sendRequest(getUrlByType(SUBSCRIPTION.ordinal()), params, new TypeReference<ServiceResult<Boolean>>() {
        }, useRTMP);
    }

    /**
     * Same fields and amount rule as verifySubscription, sent to the purchases endpoint over HTTP.
     */
    public ServiceResult<Boolean> verifyAndroidPurchase(String packageName, String subscriptionId, String token, String strAmount, String strCurrencyCode) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("packageName", packageName);
        params.put("productId", subscriptionId);
        params.put("token", token);
        if (strAmount != null && strCurrencyCode != null) {
            params.put("amount", strAmount);
            params.put("currency", strCurrencyCode);
        }
        return sendRequest(getUrlByType(ANDROID_PURCHASES.ordinal()), params, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    public ServiceResult<String> getStripeKey() {
        Logger.info(TAG, "getStripeKey");
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(STRIPE_KEY.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * The amount is sent as its decimal text, for example 1500 becomes "1500".
     */
    public ServiceResult<String> makeStripePayment(String token, long amount) {
        Logger.info(TAG, "makeStripePayment");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("amount", String.valueOf(amount));
        return sendRequest(getUrlByType(STRIPE_PAYMENT.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, false);
    }


    /**
     * An empty password is left out of the request; the password must not be null, since length()
     * is called on it. Both flag branches send the same endpoint and parameters.
     */
    public ServiceResult<String> setVerifyCall(String username, String password, String verifycode, boolean isUserRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        if (password.length() != 0) {
            params.put("password", password);
        }
        params.put("verifycode", verifycode);
        if (AppConstants.isFlagS) {
            return sendRequest(getUrlByType(SET_VERIFY_CALL.ordinal()), params, new TypeReference<ServiceResult<String>>() {
            }, isUserRtmp);
        } else {
            return sendRequest(getUrlByType(SET_VERIFY_CALL.ordinal()), params, new TypeReference<ServiceResult<String>>() {
            }, isUserRtmp);
        }
    }

    public ServiceResult<String> addCreditAfterInvite(String amount, String currency, String code, String description, boolean isUserRtmp) {
        Logger.info(TAG, "addCreditAfterInvite");
        Map<String, String> params = new HashMap<String, String>();
        params.put("amount", amount);
        params.put("currency", currency);
        params.put("code", code);
        params.put("description", description);
        return sendRequest(getUrlByType(ADD_CREDIT.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, isUserRtmp);
    }

    /**
     * The card text is sent as the single "card" field.
     */
    public ServiceResult<Boolean> chargeCard(String string, boolean isUserRtmp) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper object = new ObjectMapper();
        params.put("card", string);
        return sendRequest(getUrlByType(CHARGING_CARD.ordinal()), params, new TypeReference<ServiceResult<Boolean>>() {
        }, isUserRtmp);
    }

    public ServiceResult<String> getDeepLink(boolean isUserRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(GET_DEEP_LINK.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, isUserRtmp);
    }

    /**
     * Always over HTTP whatever isUserRtmp holds.
     */
    public ServiceResult<ZangiUserBalance> getUserBalance(boolean isUserRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(GET_USER_BALANCE.ordinal()), params, new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, false);
    }

    public ServiceResult<String> deleteAccount(String platform) {
        Logger.info(TAG, "deleteAccount");
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", platform);
        return sendRequest(getUrlByType(DELETE_USER.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Uses the same endpoint as blockContacts but reads the body as a list of strings and returns
     * it unchanged.
     */
    public ServiceResult<List<String>> updateBlockedContacts(List<String> list, String action, boolean isUserRtmp) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("contacts", new ObjectMapper().writeValueAsString(list));
        params.put("action", action);
        return sendRequest(getUrlByType(BLOCK_CONTACTS.ordinal()), params, new TypeReference<ServiceResult<List<String>>>() {
        }, isUserRtmp);
    }

    /**
     * The token argument is sent under the field name "password".
     */
    public ServiceResult<String> scanQrCode(String qrcode, String username, String ocAuthToken, boolean isUserRtmp) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("qrcode", qrcode);
        params.put("username", username);
        params.put("password", ocAuthToken);
        return sendRequest(getUrlByType(QR_CODE.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, isUserRtmp);
    }

    public ServiceResult<RatesListItem> getAdditionalPrices(String currency, String countryCode, boolean http) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        params.put("currency", currency);
        params.put("countryCode", countryCode);
        return sendRequest(getUrlByType(ADDITIONAL_PRICES.ordinal()), params, new TypeReference<ServiceResult<RatesListItem>>() {
        }, http);
    }

    /**
     * Fetches raw bytes with a GET and no parameters. On IOException it logs and returns null;
     * otherwise it returns the bytes read.
     */
    public byte[] downloadImage(String callUrl) {
        byte[] img = null;
        try {
            String url = callUrl + " ";
            img = sendGetRequest(url, new HashMap<String, String>());
        } catch (IOException ex) {
            Logger.info(TAG, "downloadImage Error message -> " + ex.getMessage());
            return img;
        }
        return img;
    }

    public ServiceResult<List<Integer>> getMyStickers(boolean isUserRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(GET_MY_STICKERS.ordinal()), params, new TypeReference<ServiceResult<List<Integer>>>() {
        }, isUserRtmp);
    }

    public ServiceResult<UserProfileObject> getUserProfile(String platform, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", platform);
        return sendRequest(getUrlByType(PROFILE_GET.ordinal()), params, new TypeReference<ServiceResult<UserProfileObject>>() {
        }, http);
    }

    public ServiceResult<String> getSignedUrl(String token, String number, String email, boolean rtmp) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("bucket", token);
        params.put("method", number);
        params.put("path", email);
        return sendRequest(getUrlByType(GET_SIGNED_URL.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, rtmp);
    }

    public ServiceResult<String> getUserMining(boolean isUserRtmp) {
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(GET_USER_MINING.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, isUserRtmp);
    }

    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(CHECK_PURCHASES_LIMIT.ordinal()), params, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    /**
     * "dev" = "1" is added only in testing mode; otherwise the field is absent, not "0".
     */
    public ServiceResult<StickersServiceResultItem> getCategoryByCountry(String language, String country, String os, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("language", language);
        params.put("country", country);
        params.put("os", os);
        if (AppConstants.isTestingMode) params.put("dev", "1");
        return sendRequest(getUrlByType(PACKAGE_BY_COUNTRY_VIRUS.ordinal()), params, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, http);
    }

    /**
     * Same endpoint as getCategoryByCountry with an extra "tab" field.
     */
    public ServiceResult<StickersServiceResultItem> getCategoryByTab(String tab, String os, String language, String country, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("language", language);
        params.put("country", country);
        params.put("tab", tab);
        params.put("os", os);
        if (AppConstants.isTestingMode) params.put("dev", "1");
        return sendRequest(getUrlByType(PACKAGE_BY_COUNTRY_VIRUS.ordinal()), params, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, http);
    }

    /**
     * The first argument is sent as stickerPackageId, the second as language and the fourth as os.
     */
    public ServiceResult<StickerListItem> getPackage(String country, String os, boolean isRtmp, String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("stickerPackageId", country);
        params.put("language", os);
        params.put("os", type);
        return sendRequest(getUrlByType(GET_PACKAGE.ordinal()), params, new TypeReference<ServiceResult<StickerListItem>>() {
        }, isRtmp);
    }

    public ServiceResult<List<String>> getStickerCountries(boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        return sendRequest(getUrlByType(GET_STICKERS_COUNTRY.ordinal()), params, new TypeReference<ServiceResult<List<String>>>() {
        }, http);
    }

    /**
     * Always over HTTP with the single "own" field.
     */
    public ServiceResult<ChannelAndGroupInfoModel> getRooms(String own) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("own", own);
        return sendRequest(getUrlByType(GET_ROOMS.ordinal()), params, new TypeReference<ServiceResult<ChannelAndGroupInfoModel>>() {
        }, false);
    }

    /**
     * Arms prefixHeaderPending so the next new-API form POST carries x-access-prefix. Over HTTP
     * that is normally this request; over RTMP the flag is left for a later POST.
     */
    public ServiceResult<VirtualNetwork> joinNetwork(String token, boolean http) {
        prefixHeaderPending = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);

        return sendRequest(getUrlByType(JOIN_NETWORK.ordinal()), params, new TypeReference<ServiceResult<VirtualNetwork>>() {
        }, http);
    }

    public ServiceResult<VirtualNetwork> getJoinedNetwork(String token, boolean http) {
        // GET with the token in the URL when sent over HTTP.
        useGetNext = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        String url = getUrlByType(GET_JOINED_NETWORK.ordinal());
        ServiceResult<VirtualNetwork> res = sendRequest(url, params, new TypeReference<ServiceResult<VirtualNetwork>>() {
        }, http);
        return res;
    }

    public ServiceResult<LeaveVirtualNetwork> leaveNetwork(Long networkId, boolean http) {
        useGetNext = true;
        Map<String, String> params = new HashMap<String, String>();
        // networkId must not be null; toString gives its decimal form, for example 42 becomes
        // "42".
        params.put("networkId", networkId.toString());
        String url = getUrlByType(LEAVE_NETWORK.ordinal());
        ServiceResult<LeaveVirtualNetwork> res = sendRequest(url, params, new TypeReference<ServiceResult<LeaveVirtualNetwork>>() {
        }, http);
        return res;
    }

    // The account requests under the names the registration service calls them by.

    /** The number check that also tells the server the app's version. */
    public ServiceResult<String> checkNumberV3(String number, String countryCode, String appVersion) {
        // Always over HTTP to CHECK_NUMBER, with app_version added beside the fields that
        // checkNumber sends.
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", number);
        params.put("countryCode", countryCode);
        params.put("app_version", appVersion);
        return sendRequest(getUrlByType(CHECK_NUMBER.ordinal()), params, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Sends the PIN the user typed; setVerifyCall does the same for a PIN given by call. The body
     * is the sign-in, which the PIN screen reads as a SignInResponse.
     */
    public ServiceResult<SignInResponse> checkVerifyCode(String username, String password, String verifycode, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        // Unlike setVerifyCall, a null password is allowed here and is treated like an empty one:
        // left out.
        if (password != null && password.length() != 0) {
            params.put("password", password);
        }
        params.put("verifycode", verifycode);
        return sendRequest(getUrlByType(SET_VERIFY.ordinal()), params, new TypeReference<ServiceResult<SignInResponse>>() {
        }, http);
    }

    /**
     * Full account creation with profile, device and carrier fields; it shares the REGISTER_USER
     * endpoint with registerUser's non-isFlagS path and also sends "android" = "1".
     */
    public ServiceResult<LoginResultItem> registerAccount(String name, String email, String username, String countryCode, String password, String deviceId, String resolution, String carrier, String display, String countryIso, String securityVersion, String appVersion, String language, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("email", email);
        params.put("username", username);
        params.put("countryCode", countryCode);
        params.put("password", password);
        params.put("device_token", deviceId);
        params.put("resolution", resolution);
        params.put("carrier", carrier);
        params.put("display", display);
        params.put("countryIso", countryIso);
        params.put("securityVersion", securityVersion);
        params.put("app_version", appVersion);
        params.put("language", language);
        params.put("android", "1");
        return sendRequest(getUrlByType(REGISTER_USER.ordinal()), params, new TypeReference<ServiceResult<LoginResultItem>>() {
        }, http);
    }

    /**
     * Goes through registerUser, so the isFlagS choice of REGISTER3 and the empty reseller field
     * apply.
     */
    public ServiceResult<LoginResultItem> registerLoginUser(String username, String password, String version) {
        return registerUser(username, password, version);
    }

    /**
     * The new-API or old-API field choice is made in requestVerifyCodeForUser.
     */
    public ServiceResult<String> getVerify(String username, String countryCode, String language, String scanOpID, boolean http) {
        return requestVerifyCodeForUser(username, countryCode, language, scanOpID, http);
    }

    /**
     * The boolean picks the native channel in requestVerifyCode.
     */
    public ServiceResult<String> getAudioVerify(String phone, String language, String countryCode, String audio, boolean http) {
        return requestVerifyCode(phone, language, countryCode, audio, http);
    }

    public ServiceResult<SignInResponse> emailVerify(String email, String verifyCode, boolean http) {
        return validateEmailAttribute(email, verifyCode, http);
    }

    public ServiceResult<SignInResponse> emailSetup(String email, String regionCode, String language, boolean http) {
        return updateEmailAttribute(email, regionCode, language, http);
    }

    /**
     * Goes to signInVn, which sends the password argument as verifyCode.
     */
    public ServiceResult<SignInResponse> signIn(String username, String password, String deviceImei, String deviceName, String platformVersion, String applicationVersion, String engineVersion, String deviceLanguage, String platform, String devicePushToken, String countryCode, String regionCode, boolean http) {
        return signInVn(username, password, deviceImei, deviceName, platformVersion, applicationVersion, engineVersion, deviceLanguage, platform, devicePushToken, countryCode, regionCode, http);
    }

    /**
     * Goes to signInByNicknamePass, where "dev" follows AppConstants.isTestingMode.
     */
    public ServiceResult<SignInResponse> signInByNicknamePassword(String nickname, String password, String regionCode, String deviceImei, String deviceName, String platformVersion, String applicationVersion, String engineVersion, String deviceLanguage, String platform, String devicePushToken, boolean isDevService, boolean http) {
        return signInByNicknamePass(nickname, password, regionCode, deviceImei, deviceName, platformVersion, applicationVersion, engineVersion, deviceLanguage, platform, devicePushToken, isDevService, http);
    }

    /** A new account under a nickname, with the password given twice. */
    public ServiceResult<SignInResponse> createNewAccount(String nickname, String password, String repeatPassword, String regionCode, String deviceImei, String deviceName, String platformVersion, String applicationVersion, String engineVersion, String deviceLanguage, String platform, String devicePushToken, boolean isDevService, boolean http) {
        // Goes to signInByNickname, which sends repeatPassword and sets "dev" from isDevService.
        return signInByNickname(nickname, password, repeatPassword, regionCode, deviceImei, deviceName, platformVersion, applicationVersion, engineVersion, deviceLanguage, platform, devicePushToken, isDevService, http);
    }

    public ServiceResult<ArrayList<LinkedTreeMap<String, String>>> getJoinedServiceList(boolean http) {
        return getJoinedServices(http);
    }

    public ServiceResult<Map<String, String>> joinService(String serviceId, boolean http) {
        return joinServices(serviceId, http);
    }

    public ServiceResult<Object> leaveService(String serviceId, boolean http) {
        return leaveServices(serviceId, http);
    }

    /** The calls the user paid for. */
    public ServiceResult<ArrayList<PaidListInfoItem>> getPaidData(boolean http) {
        // getCallHistory sets useGetNext, so over HTTP this is a GET.
        return getCallHistory(http);
    }

    /** The credit the user bought. */
    public ServiceResult<ArrayList<CreditListInoItem>> getCreditData(boolean http) {
        // getPaymentHistory sets useGetNext, so over HTTP this is a GET.
        return getPaymentHistory(http);
    }

    /**
     * Goes through joinNetwork, which arms the one-shot prefix header.
     */
    public ServiceResult<VirtualNetwork> joinVirtualNetwork(String token, boolean http) {
        return joinNetwork(token, http);
    }

    /**
     * getJoinedNetwork sets useGetNext before sending.
     */
    public ServiceResult<VirtualNetwork> getVirtualNetwork(String token, boolean http) {
        return getJoinedNetwork(token, http);
    }

    /**
     * leaveNetwork sets useGetNext and needs a non-null networkId.
     */
    public ServiceResult<LeaveVirtualNetwork> leaveVirtualNetwork(Long networkId, boolean http) {
        return leaveNetwork(networkId, http);
    }

    public ServiceResult<ArrayList<SearchWithNickNameRequestUserModel>> searchByNickName(String query) {
        return searchUser(query);
    }

    public ServiceResult<StickersServiceResultItem> getPackagesByCountry(String language, String country, String os, boolean http) {
        return getCategoryByCountry(language, country, os, http);
    }

    /**
     * Google sign-up with the ID token and device fields; "dev" is "1" in testing mode and "2"
     * otherwise. Always over HTTP.
     */
    public ServiceResult<RegistrationResponseWithGoogleAccount> registerWithGoogle(String idToken, String regionCode, String deviceImei, String deviceName, String platformVersion, String appVersion, String engineVersion, String deviceLanguage, String devicePlatform, String devicePushToken) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("idToken", idToken);
        paramsMap.put("regionCode", regionCode);
        paramsMap.put("device_token", deviceImei);
        paramsMap.put("device_name", deviceName);
        paramsMap.put("platform_version", platformVersion);
        paramsMap.put("app_version", appVersion);
        paramsMap.put("engine_version", engineVersion);
        paramsMap.put("language", deviceLanguage);
        paramsMap.put("platform", devicePlatform);
        paramsMap.put("pushToken", devicePushToken);
        paramsMap.put("dev", AppConstants.isTestingMode ? "1" : "2");
        return sendRequest(getUrlByType(REGISTER_WITH_GOOGLE.ordinal()), paramsMap, new TypeReference<ServiceResult<RegistrationResponseWithGoogleAccount>>() {
        }, false);
    }

    /**
     * Sends username and countryCode to CHECK_NUMBER; both isFlagS branches build the same map and
     * URL.
     */
    public ServiceResult<String> checkNumber(String number, String countryCode, boolean http) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("countryCode", countryCode);
        String url = "";
        if (AppConstants.isFlagS) {
            params.put("username", number);
            url = getUrlByType(CHECK_NUMBER.ordinal());
            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {
            }, http);
        } else {
            params.put("username", number);
            url = getUrlByType(CHECK_NUMBER.ordinal());
            return sendRequest(url, params, new TypeReference<ServiceResult<String>>() {
            }, http);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> T postJsonRequest(String url, String jsonString, TypeReference<?> typeReference) {

        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

            byte[] response = null;
            Logger.info("haykosearch", "!!!!!getResponse =  " + jsonString);
            Logger.info("haykosearch", "!!!!!getResponse HTTP start URL=" + url);
            response = sendPostRaw(url, jsonString);
            Logger.info("haykosearch", "!!!!!getResponse HTTP end =" + new String(response));
            return (T) mapper.readValue(response, typeReference);
        } catch (Exception e) {
            String em = e.getMessage() != null ? e.getMessage() : "NullPointerException";
            Logger.error(TAG, em);
            Logger.infoWithThrowable(TAG, em, e);
        }
        return null;
    }

    /**
     * Sends the list as a JSON array body, so ["a","b"] goes out as that text. If serialization
     * fails, an empty body is posted, and the reply then decides the result.
     */
    public ServiceResult<Map<String, Profile>> getProfiles(List<String> list) {
        String url = getUrlByType(GET_PROFILES.ordinal());
        ObjectMapper mapper = new ObjectMapper();
        String body;
        try {
            body = mapper.writeValueAsString(list);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            body = "";
        }
        return postJsonRequest(url, body, new TypeReference<ServiceResult<Map<String, Profile>>>() {
        });
    }
}
