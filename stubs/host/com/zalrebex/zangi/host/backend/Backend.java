/*
 * Stand-in for the app's HTTP back end, test scope only: what the back end stores
 * (accounts, PINs, contacts, profiles, keys, rooms, stickers, rates, networks, services, roaming
 * numbers, files) and the work of each endpoint the app calls, answered from that store in the
 * shapes the app's own model classes read. BackendServer carries the requests here.
 */
package com.zalrebex.zangi.host.backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All state lives in this instance's collections, and none of them are synchronized; only JSON,
 * RANDOM and IDS are shared by every instance.
 */
final class Backend {

    /**
     * parse reads every JSON body with this mapper into plain Maps, Lists, Strings, Numbers and
     * Booleans.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The PIN digits, generated numbers and tokens all come from this generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Ids above the int range, since the app reads contact ids as Long. */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    /** One account of the back end. */
    static final class Account {
        /**
         * number holds digits only and is the account's key in accounts; byNumber and find depend
         * on that.
         */
        String number;
        /**
         * An empty password means none is set: sign-in by password fails, and the existence checks
         * answer false.
         */
        String password = "";
        /**
         * The token stays empty until signIn makes one; a password reset empties it again, so the
         * next sign-in makes a new one.
         */
        String token = "";
        String nickname = "";
        String email = "";
        String firstName = "";
        String lastName = "";
        String img = "";
        String regionCode = "";
        String pushToken = "";
        boolean joinNotifications = true;
        /**
         * The balance goes down with paid SMS, callbacks and outgoing transfers, and up with
         * cards, incoming transfers and verified credit purchases.
         */
        double balance;
        String currency = "USD";
        /**
         * Contacts are keyed by the address book's extId; each value holds id, names, numbers and
         * the updated time that DIFF_CONTACTS compares.
         */
        final Map<String, Map<String, Object>> contacts = new LinkedHashMap<>();
        /**
         * Keyed by the number's digits; filled by SAVE_USER_CONVERSATION_NUMBERS and read by
         * SEARCH_USER's myContact.
         */
        final Map<String, Map<String, Object>> internalNumbers = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final List<Object> favorites = new ArrayList<>();
        final Map<String, Object> keys = new LinkedHashMap<>();
        /**
         * Keyed by the saved entry's countryName, while delete and activate look an entry up by
         * the country parameter, so the two values must be the same text.
         */
        final Map<String, Map<String, Object>> roaming = new LinkedHashMap<>();
        /**
         * JOIN_NETWORK adds the network's networkId as a Long, and signIn checks membership with
         * the map's value, so a networkId stored as an Integer never matches.
         */
        final Set<Long> networks = new LinkedHashSet<>();
        final Set<String> services = new LinkedHashSet<>();
        final List<Map<String, Object>> payments = new ArrayList<>();
        final List<Map<String, Object>> paidCalls = new ArrayList<>();
        /**
         * One time for each paid purchase check; CHECK_PURCHASES_LIMIT drops those older than a
         * day before it counts them.
         */
        final List<Long> purchaseTimes = new ArrayList<>();
        /**
         * Holds product ids, purchase tokens and package ids as strings; a credit purchase's token
         * is removed once it has been credited.
         */
        final Set<String> paidProducts = new LinkedHashSet<>();
    }

    /** The envelope of every answer: ServiceResult's status, message and body. */
    static final class Reply {
        final boolean ok;
        final String message;
        final Object body;

        Reply(boolean ok, String message, Object body) {
            this.ok = ok;
            this.message = message;
            this.body = body;
        }

        /**
         * The LinkedHashMap keeps the order status, message, body; a null message or body stays as
         * an entry whose value is null.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("status", ok ? "SUCCESS" : "FAILED");
            map.put("message", message);
            map.put("body", body);
            return map;
        }
    }

    /**
     * Keyed by the account number's digits.
     */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Codes sent by SMS, call or mail, keyed by number digits, lower-case email or nickname. */
    final Map<String, String> pins = new HashMap<>();
    /** The number that a verification call came from, by account. */
    final Map<String, String> callers = new HashMap<>();
    /**
     * A reset token maps to the key() of the nickname whose PIN was checked.
     */
    final Map<String, String> resetTokens = new HashMap<>();
    /**
     * A link code maps to the number of the account that owns it.
     */
    final Map<String, String> deepLinks = new HashMap<>();
    /**
     * Each network map holds at least networkId and label, which signIn, LEAVE_NETWORK and
     * JOIN_NETWORK read.
     */
    final Map<String, Map<String, Object>> networksByToken = new LinkedHashMap<>();
    /**
     * Each service map needs a serviceId, since JOIN_SERVICES and LEAVE_SERVICES call equals on
     * it.
     */
    final Map<String, Map<String, String>> servicesByToken = new LinkedHashMap<>();
    /**
     * Each room holds owner, members, roomName, subject, paid and channel, as GET_ROOMS reads
     * them.
     */
    final List<Map<String, Object>> rooms = new ArrayList<>();
    /**
     * Each package map may hold country and free, which the country lists, GET_MY_STICKERS and
     * unpaidPackage read.
     */
    final Map<Integer, Map<String, Object>> stickerPackages = new LinkedHashMap<>();
    /**
     * Keyed by the upper-case country code; each rate holds phoneCode, description and mobile.
     */
    final Map<String, Map<String, Object>> rates = new LinkedHashMap<>();
    /** Unused charge cards (promo codes) and the credit each one adds; a charged card is gone. */
    final Map<String, Double> chargeCards = new HashMap<>();
    /**
     * A QR code maps to the number of the account that confirmed it.
     */
    final Map<String, Object> qrLogins = new HashMap<>();
    /** GIFs by id (title, bytes, width, height), newest last; web content by path for link previews. */
    final Map<String, Object[]> gifs = new LinkedHashMap<>();
    final Map<String, Object[]> pages = new HashMap<>();
    /**
     * Makes the URLs that GET_SIGNED_URL and GET_SIGNED_URL_LIST answer with.
     */
    final Files files = new Files();

    /**
     * A success carries no message, and a failure carries no body.
     */
    static Reply ok(Object body) {
        return new Reply(true, null, body);
    }

    static Reply fail(String message) {
        return new Reply(false, message, null);
    }

    static String digits(String value) {
        // A null value gives the empty string, so callers can compare without null checks; "+1
        // (555) 010" gives "1555010".
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    /** A phone number's digits; an email or a nickname in lower case. */
    static String key(String who) {
        if (who == null) return "";
        return who.matches("[+0-9 ()-]+") ? digits(who) : who.trim().toLowerCase(Locale.ROOT);
    }

    /** The username as a full number: the dial code in countryCode goes in front when missing. */
    static String fullNumber(Map<String, String> p) {
        String number = digits(p.get("username"));
        String dial = digits(p.get("countryCode"));
        // With username 91234567 and countryCode +374 the result is 37491234567; username
        // 37491234567 already starts with 374 and is kept. An empty dial code matches every
        // number, so the username is then used as it is.
        return number.isEmpty() || number.startsWith(dial) ? number : dial + number;
    }

    static String code(int length) {
        StringBuilder sb = new StringBuilder();
        // Each position is a digit from 0 to 9, and the result is text, so leading zeros are kept.
        for (int i = 0; i < length; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    static String token() {
        // Two hex longs are joined without padding, so the length varies, at most 32 characters.
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    static Object parse(String json) {
        try {
            // A null, empty or malformed text all give null, which every caller treats as no data.
            return json == null || json.isEmpty() ? null : JSON.readValue(json, Object.class);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    static List<String> stringList(String json) {
        List<String> list = new ArrayList<>();
        Object parsed = parse(json);
        // A body that is not a JSON array gives an empty list; each element becomes its string
        // form, so 123 gives "123".
        if (parsed instanceof Collection) for (Object o : (Collection<?>) parsed) list.add(String.valueOf(o));
        return list;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> mapList(String json) {
        List<Map<String, Object>> list = new ArrayList<>();
        Object parsed = parse(json);
        // Elements that are not JSON objects are skipped.
        if (parsed instanceof Collection) for (Object o : (Collection<?>) parsed) if (o instanceof Map) list.add((Map<String, Object>) o);
        return list;
    }

    Account byNumber(String number) {
        // Only the digits are used as the key, so "+1-555" finds the account "1555".
        return accounts.get(digits(number));
    }

    Account find(String who) {
        // A number match wins. Otherwise key() of the value is compared with each account's email
        // and nickname in lower case, and the first account in insertion order that matches is
        // returned.
        if (who == null || who.isEmpty()) return null;
        Account account = byNumber(who);
        if (account != null) return account;
        String k = key(who);
        for (Account a : accounts.values()) {
            if (k.equals(a.email.toLowerCase(Locale.ROOT)) || k.equals(a.nickname.toLowerCase(Locale.ROOT))) return a;
        }
        return null;
    }

    Account create(String number) {
        Account account = new Account();
        // A null number, or one with no digits, gets a generated number instead.
        account.number = number == null || digits(number).isEmpty() ? newNumber() : digits(number);
        accounts.put(account.number, account);
        // Address books holding the new user's number change, so the next diff brings it.
        for (Account other : accounts.values()) {
            for (Map<String, Object> contact : other.contacts.values()) {
                // Each contact number is compared by its digits, so the address book's formatting
                // does not stop the match.
                for (Object entry : (Collection<?>) contact.get("numbers")) {
                    if (account.number.equals(digits(String.valueOf(((Map<?, ?>) entry).get("number"))))) contact.put("updated", System.currentTimeMillis());
                }
            }
        }
        return account;
    }

    private String newNumber() {
        String number;
        // The result has eleven digits and starts with 9; a number already taken is drawn again.
        do number = "9" + code(10); while (accounts.containsKey(number));
        return number;
    }

    /** The app's failure code for a mailed PIN: none pending, or another one. */
    String pinFailure(String who) {
        // Used after checkPin has failed: a pending PIN for the key means the one given was wrong.
        return pins.containsKey(key(who)) ? "INVALID_PIN" : "PIN_DOES_NOT_EXIST";
    }

    boolean checkPin(String who, String given) {
        String expected = pins.get(key(who));
        // A call verification can also be confirmed with the caller number it came from, instead
        // of the PIN.
        boolean byCall = given != null && given.equals(callers.get(key(who)));
        if (!byCall && (expected == null || !expected.equals(given))) return false;
        // PIN and caller are both removed on success, so each works only once; the key() lookup
        // lets "+374 91" find the PIN stored for "37491".
        pins.remove(key(who));
        callers.remove(key(who));
        return true;
    }

    /** SignInResponse: the account's access token (made at its first sign-in), number, email and joined networks. */
    Map<String, Object> signIn(Account account, Map<String, String> p) {
        // The token is made once and reused by later sign-ins until a password reset empties it.
        if (account.token.isEmpty()) account.token = token();
        // A missing pushToken keeps the stored one, but an empty one clears it; an empty
        // regionCode is ignored.
        if (p.get("pushToken") != null) account.pushToken = p.get("pushToken");
        if (p.get("regionCode") != null && !p.get("regionCode").isEmpty()) account.regionCode = p.get("regionCode");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("accessToken", account.token);
        body.put("number", account.number);
        body.put("email", account.email);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> network : networksByToken.values()) {
            // Joined networks are listed in the order they were registered on the back end, not in
            // the order they were joined.
            if (account.networks.contains(network.get("networkId"))) list.add(network);
        }
        body.put("virtualNetworkList", list);
        return body;
    }

    Map<String, Object> profile(Account a) {
        Map<String, Object> map = new LinkedHashMap<>();
        // key carries the number; PROFILE_GET drops it, and GET_PROFILES keeps it.
        map.put("key", a.number);
        map.put("firstName", a.firstName);
        map.put("lastName", a.lastName);
        map.put("img", a.img);
        return map;
    }

    /**
     * The work of one endpoint. me is the account that the x-access headers name, or null; p holds
     * the query, form or JSON-object fields and, for a JSON array or raw body, "_body".
     */
    Reply handle(String endpoint, Account me, Map<String, String> p) {
        // Each case reads p by the app's field names. An endpoint not listed here falls to default
        // and gets null rather than a Reply.
        switch (endpoint) {
            // region accounts
            case "CHECK_NUMBER": {
                String number = fullNumber(p);
                // The length is checked on the full number: with dial code 374 and username 123
                // the result 374123 has six digits and passes.
                if (number.length() < 6 || number.length() > 15) return ok("INVALID");
                boolean known = byNumber(number) != null;
                // The newer check answers whether the number signs in with a password.
                if (p.containsKey("appVersion") || p.containsKey("app_version")) return ok(String.valueOf(known && !byNumber(number).password.isEmpty()));
                return ok(known ? "EXIST" : "NONE");
            }
            case "GET_VERIFY": {
                String number = fullNumber(p);
                if (number.length() < 6 || number.length() > 15) return ok("INVALID");
                // A new request replaces any PIN still pending for the number.
                pins.put(number, code(4));
                // An audio value of "1" or "audio" asks for a call; any other value, or none, asks
                // for SMS.
                boolean call = "1".equals(p.get("audio")) || "audio".equals(p.get("audio"));
                // the verification call comes from a number that is a code too: the phone's call log shows it
                if (call) callers.put(number, "3741" + code(7));
                return ok(call ? "CALL" : "SMS");
            }
            case "SET_VERIFY":
            case "SET_VERIFY_CALL":
            case "SIGN_IN_VN": {
                String number = fullNumber(p);
                // verifyCode is read first, then the lower-case spelling; a missing PIN fails
                // checkPin.
                String pin = p.containsKey("verifyCode") ? p.get("verifyCode") : p.get("verifycode");
                if (!checkPin(number, pin)) return fail("Pin code is not valid");
                Account account = byNumber(number);
                // An unknown number gets an account here, so sign-up and sign-in are the same
                // step.
                if (account == null) account = create(number);
                if (p.get("password") != null && !p.get("password").isEmpty()) account.password = p.get("password");
                Map<String, Object> body = signIn(account, p);
                // SET_VERIFY and SIGN_IN_VN answer with the message SIGNED_IN and the full body;
                // SET_VERIFY_CALL answers with the access token alone as the body.
                if ("SIGN_IN_VN".equals(endpoint) || "SET_VERIFY".equals(endpoint)) return new Reply(true, "SIGNED_IN", body);
                return ok("SET_VERIFY_CALL".equals(endpoint) ? body.get("accessToken") : body);
            }
            case "REGISTER_USER":
            case "REGISTER3": {
                Account account = byNumber(p.get("username"));
                String pass = p.get("password");
                // The PIN is stored under the username's digits as sent, with no dial code added,
                // unlike GET_VERIFY.
                if (account == null && digits(p.get("username")).length() >= 6) {
                    // A number not yet registered: its PIN goes out by SMS, and the dummy flag sends the app to the PIN step.
                    pins.put(digits(p.get("username")), code(4));
                    Map<String, Object> body = new LinkedHashMap<>();
                    body.put("dummy", true);
                    return ok(body);
                }
                // The password field accepts the account's access token as well as its password.
                if (account == null || pass == null || !(pass.equals(account.token) || pass.equals(account.password))) {
                    return fail("User is not logged in");
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("dummy", false);
                return ok(body);
            }
            case "SET_PASSWORD": {
                // An empty password is refused, and a new one replaces any earlier password.
                if (p.get("password") == null || p.get("password").isEmpty()) return fail("Empty password");
                me.password = p.get("password");
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("dummy", false);
                return ok(body);
            }
            case "SIGN_IN_BY_PASSWORD":
            case "SIGN_IN_BY_EMAIL_PASSWORD":
            case "SIGN_IN_BY_NICKNAME_PASS": {
                // email is read first if its key is present, then nickname, then username, even
                // when the value under the first key found is empty.
                String who = p.containsKey("email") ? p.get("email") : p.containsKey("nickname") ? p.get("nickname") : p.get("username");
                Account account = find(who);
                // The plain number sign-in answers in sentence-style messages, and the other two
                // answer with codes.
                boolean byNumber = "SIGN_IN_BY_PASSWORD".equals(endpoint);
                if (account == null) return fail(byNumber ? "User does not exist." : "USER_DOES_NOT_EXIST");
                // A nickname sign-in answers a wrong password as it answers an unknown user.
                boolean wrong = account.password.isEmpty() || !account.password.equals(p.get("password"));
                // An account with no password always fails here, so accounts made by PIN, email or
                // Google sign-in need SET_PASSWORD first.
                if (wrong) return fail(byNumber ? "Password is wrong" : "SIGN_IN_BY_NICKNAME_PASS".equals(endpoint) ? "USER_DOES_NOT_EXIST" : "INVALID_PASSWORD");
                return ok(signIn(account, p));
            }
            case "SIGN_IN_BY_NICKNAME": {
                String nickname = p.get("nickname");
                if (nickname == null || nickname.trim().isEmpty()) return fail("INVALID_NICKNAME");
                // find also matches numbers and emails, so a nickname equal to an existing
                // account's number digits or email counts as taken.
                if (find(nickname) != null) return fail("USER_ALREADY_EXIST");
                if (p.get("password") == null || p.get("password").isEmpty()) return fail("INVALID_PASSWORD");
                // repeatPassword may be left out; when it is sent, it must equal the password.
                if (p.get("repeatPassword") != null && !p.get("repeatPassword").equals(p.get("password"))) return fail("INVALID_PASSWORD");
                Account account = create(null);
                account.nickname = nickname.trim();
                account.password = p.get("password");
                return ok(signIn(account, p));
            }
            case "CHECK_IS_PASSWORD_EXIST": {
                // number is read when its key is present, otherwise email; a missing value answers
                // "false".
                Account account = find(p.containsKey("number") ? p.get("number") : p.get("email"));
                return ok(String.valueOf(account != null && !account.password.isEmpty()));
            }
            case "GET_USER_REGISTRATION_STATUS": {
                Account account = null;
                // The first field that finds an account wins.
                for (String field : new String[]{"number", "username", "email", "nickname"}) {
                    if (account == null) account = find(p.get(field));
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("userExist", account != null);
                body.put("passwordExist", account != null && !account.password.isEmpty());
                return ok(body);
            }
            case "IS_USER_REGISTERED":
                return ok(byNumber(p.get("number")) != null);
            case "UPDATE_EMAIL_ATTRIBUTE":
            case "VALIDET_BY_EMAIL": {
                String email = p.get("email");
                if (email == null || !email.contains("@")) return fail("VALIDATION_ERROR");
                // Any value that contains @ passes. The PIN is keyed by the lower-case email and
                // replaces an earlier one, and the answer has the message EMAIL_EXCEPTED and no
                // body.
                pins.put(key(email), code(4));
                return new Reply(true, "EMAIL_EXCEPTED", null);
            }
            case "VALIDATE_EMAIL_ATTRIBUTE": {
                if (!checkPin(p.get("email"), p.get("verifyCode"))) return fail(pinFailure(p.get("email")));
                // The email is stored as given, not in lower case; find compares it without regard
                // to case.
                me.email = p.get("email");
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("accessToken", me.token);
                body.put("number", me.number);
                body.put("email", me.email);
                return new Reply(true, "EMAIL_VERIFIED", body);
            }
            case "SIGN_IN_BY_EMAIL": {
                String email = p.get("email");
                if (!checkPin(email, p.get("verifyCode"))) return fail(pinFailure(email));
                Account account = find(email);
                // A known email signs in; an unknown one gets a new account with a generated
                // number.
                if (account == null) {
                    account = create(null);
                    account.email = email;
                }
                Map<String, Object> body = signIn(account, p);
                // username repeats the account number, and deviceToken repeats the access token.
                body.put("username", account.number);
                body.put("deviceToken", account.token);
                return ok(body);
            }
            case "REGISTER_WITH_GOOGLE": {
                // The id token's claims (a JWT's middle part) name the Google account; its signature is Google's to check, not this stand-in's.
                String[] parts = String.valueOf(p.get("idToken")).split("\\.");
                // A token with fewer than two parts, or whose middle part is not a JSON object
                // with an email, fails. Characters outside base64url make the decoder throw
                // IllegalArgumentException, which is not caught here.
                Object claims = parts.length < 2 ? null : parse(new String(java.util.Base64.getUrlDecoder().decode(parts[1]), java.nio.charset.StandardCharsets.UTF_8));
                if (!(claims instanceof Map) || ((Map<?, ?>) claims).get("email") == null) return fail("TOKEN_VALIDATION_ERROR");
                Map<?, ?> claim = (Map<?, ?>) claims;
                String email = String.valueOf(claim.get("email"));
                Account account = find(email);
                boolean newUser = account == null;
                // Names come from the claims only when the account is new; an existing account
                // keeps its own names.
                if (newUser) {
                    account = create(null);
                    account.email = email;
                    account.firstName = claim.get("given_name") == null ? "" : String.valueOf(claim.get("given_name"));
                    account.lastName = claim.get("family_name") == null ? "" : String.valueOf(claim.get("family_name"));
                }
                Map<String, Object> body = signIn(account, p);
                body.put("newUser", newUser);
                body.put("profile", profile(account));
                return ok(body);
            }
            case "FORGOT_PASSWORD": {
                Account account = find(p.get("nickname"));
                if (account == null) return fail("USER_DOES_NOT_EXIST");
                // The PIN is keyed by key() of the value sent, even when find matched it as the
                // account's number or email.
                pins.put(key(p.get("nickname")), code(4));
                // SignInResponse: the address the PIN went to
                Map<String, Object> body = new LinkedHashMap<>();
                // An account without an email gives null rather than an empty string.
                body.put("email", account.email.isEmpty() ? null : account.email);
                return ok(body);
            }
            case "FORGOT_PASSWORD_SET_PIN": {
                if (!checkPin(p.get("nickname"), p.get("verifyCode"))) return fail(pinFailure(p.get("nickname")));
                String reset = token();
                // The reset token remembers the key the PIN was checked for, and the update must
                // send the same nickname.
                resetTokens.put(reset, key(p.get("nickname")));
                return ok(reset);
            }
            case "FORGOT_PASSWORD_UPDATE_PASSWORD": {
                String who = resetTokens.get(p.get("token"));
                Account account = who == null ? null : find(who);
                // The nickname sent with the update must give the same key: "Owl" and "owl" match,
                // "owl2" does not.
                if (account == null || !who.equals(key(p.get("nickname")))) return fail("USER_DOES_NOT_EXIST");
                if (p.get("password") == null || p.get("password").isEmpty() || !p.get("password").equals(p.get("repeatPassword"))) {
                    return fail("INVALID_PASSWORD");
                }
                // The reset token works once. Emptying the access token makes signIn issue a new
                // one, so earlier tokens no longer equal the account's.
                resetTokens.remove(p.get("token"));
                account.password = p.get("password");
                account.token = "";
                return ok(signIn(account, p));
            }
            case "CHANGE_NIKE_NAME": {
                String nickname = p.get("nickname");
                if (nickname == null || nickname.trim().isEmpty()) return fail("INVALID_NICKNAME");
                Account holder = find(nickname);
                // The caller may set a nickname it already holds; a nickname that matches another
                // account's nickname, email or number is refused.
                if (holder != null && holder != me) return fail("NICKNAME_NOT_AVAILABLE");
                me.nickname = nickname.trim();
                return ok(me.nickname);
            }
            case "SEARCH_USER": {
                Object query = parse(p.get("_body"));
                // The body may be a JSON object carrying searchKey; otherwise the raw body text is
                // the search text as it is.
                String text = query instanceof Map ? String.valueOf(((Map<?, ?>) query).get("searchKey")) : p.get("_body");
                String k = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
                List<Object> found = new ArrayList<>();
                for (Account a : accounts.values()) {
                    if (k.isEmpty() || a == me) continue;
                    // A nickname matches by substring and an email only whole; a number matches by
                    // substring, and only when the search text is all digits, so "4912" finds
                    // 37491234567.
                    boolean hit = a.nickname.toLowerCase(Locale.ROOT).contains(k) || a.email.toLowerCase(Locale.ROOT).equals(k)
                            || (!digits(k).isEmpty() && digits(k).equals(k) && a.number.contains(k));
                    if (!hit) continue;
                    Map<String, Object> user = new LinkedHashMap<>();
                    user.put("number", a.number);
                    user.put("nickname", a.nickname);
                    user.put("email", a.email);
                    user.put("firstname", a.firstName);
                    user.put("lastname", a.lastName);
                    user.put("avatar", a.img);
                    // myContact tells whether the caller has saved this account's number among its
                    // conversation numbers.
                    user.put("myContact", me != null && me.internalNumbers.containsKey(a.number));
                    found.add(user);
                }
                return ok(found);
            }
            case "REGISTER_PUSH_NOTIFICATION":
                // The pushToken field is read first, then deviceID.
                me.pushToken = p.containsKey("pushToken") ? p.get("pushToken") : p.get("deviceID");
                return ok(null);
            case "UNREGISTER_PUSH_NOTIFICATION":
                // Sent after sign-out has dropped the credentials: the device's token names the account.
                for (Account a : accounts.values()) {
                    // This clears the caller's token and that of every account holding the same
                    // device id; a missing device id clears only the caller's.
                    if (a == me || (!a.pushToken.isEmpty() && a.pushToken.equals(p.get("deviceID")))) a.pushToken = "";
                }
                return ok(null);
            case "DELETE_USER":
                // Only the accounts entry is removed, and the removed number is the answer.
                accounts.remove(me.number);
                return ok(me.number);
            // endregion
            // region profile and settings
            case "PROFILE_EDIT":
                // A missing field resets that value to empty, so an edit must send all three
                // fields to keep them.
                me.firstName = p.getOrDefault("fName", "");
                me.lastName = p.getOrDefault("lName", "");
                me.img = p.getOrDefault("img", "");
                return ok(true);
            case "PROFILE_GET": {
                Account account = find(p.get("username"));
                if (account == null) return fail("USER_DOES_NOT_EXIST");
                Map<String, Object> body = profile(account);
                // The key is removed, so the body holds only the names and the image.
                body.remove("key");
                return ok(body);
            }
            case "GET_PROFILES": {
                Map<String, Object> body = new LinkedHashMap<>();
                // Numbers with no account are left out, and the keys are the numbers as sent, not
                // their digits.
                for (String number : stringList(p.get("_body"))) {
                    Account account = byNumber(number);
                    if (account != null) body.put(number, profile(account));
                }
                return ok(body);
            }
            case "SET_USER_SETTINGS":
                // Only "1" turns join notifications on; any other value, or none, turns them off.
                me.joinNotifications = "1".equals(p.get("join"));
                return ok(true);
            case "LOCATION": {
                Map<String, Object> body = new LinkedHashMap<>();
                // A loopback caller has no place on the map: the setting backend.country stands for the lookup
                String region = me != null && !me.regionCode.isEmpty() ? me.regionCode
                        : System.getProperty("backend.country", Locale.getDefault().getCountry());
                // The region is sent in upper case, and an empty region leaves countryCode out.
                if (!region.isEmpty()) body.put("countryCode", region.toUpperCase(Locale.ROOT));
                return ok(body);
            }
            // endregion
            // region contacts
            case "IMPORT_CONTACTS":
            case "ADD_CONTACTS":
            case "UPDATE_CONTACTS": {
                List<Object> stored = new ArrayList<>();
                // Each contact is merged into the entry with the same extId, or stored as a new
                // one.
                for (Map<String, Object> contact : mapList(p.get("_body"))) stored.add(storeContact(me, contact));
                if (!"IMPORT_CONTACTS".equals(endpoint)) return ok(stored);
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("contacts", stored);
                // The key is spelled syncTyme, and DIFF_CONTACTS takes the time back in its
                // syncTime parameter.
                body.put("syncTyme", System.currentTimeMillis());
                return ok(body);
            }
            case "DIFF_CONTACTS": {
                // No syncTime returns every contact, and a value that is not a number throws
                // NumberFormatException.
                long since = p.get("syncTime") == null ? 0 : Long.parseLong(p.get("syncTime"));
                List<Object> changed = new ArrayList<>();
                for (Map<String, Object> contact : me.contacts.values()) {
                    // The comparison is strict, so a contact updated in the same millisecond as
                    // the returned sync time is not sent again.
                    if (((Number) contact.get("updated")).longValue() > since) changed.add(withUsers(contact));
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("contacts", changed);
                body.put("syncTyme", System.currentTimeMillis());
                return ok(body);
            }
            case "DELETE_CONTACTS": {
                List<String> ids = stringList(p.get("contacts"));
                // Ids are compared as text, since stored ids are Longs and the list holds strings;
                // the answer tells whether any contact was removed.
                boolean removed = me.contacts.values().removeIf(c -> ids.contains(String.valueOf(c.get("id"))));
                return ok(removed);
            }
            case "SAVE_USER_CONVERSATION_NUMBERS": {
                List<Object> answer = new ArrayList<>();
                for (Map<String, Object> entry : mapList(p.get("_body"))) {
                    String number = digits(String.valueOf(entry.get("number")));
                    Map<String, Object> saved = new LinkedHashMap<>(entry);
                    saved.put("fullNumber", number);
                    // A second save of the same number replaces the first.
                    me.internalNumbers.put(number, saved);
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("number", entry.get("number"));
                    item.put("fullNumber", number);
                    item.put("email", entry.get("email"));
                    item.put("identifier", entry.get("identifier"));
                    item.put("status", byNumber(number) != null ? "REGISTERED" : "NOT_REGISTERED");
                    answer.add(item);
                }
                return ok(answer);
            }
            case "GET_USER_CONVERSATION_NUMBERS":
                // The answer is a copy keyed by digits, each value the saved entry with fullNumber
                // added.
                return ok(new LinkedHashMap<>(me.internalNumbers));
            case "DELETE_INTERNAL_CONTACT": {
                List<Object> answer = new ArrayList<>();
                for (Map<String, Object> entry : mapList(p.get("_body"))) {
                    // a contact deleted whole is named by its identifier alone: all its numbers go
                    if (entry.get("number") == null && entry.get("identifier") != null) me.internalNumbers.values().removeIf(saved -> entry.get("identifier").equals(saved.get("identifier")));
                    // An entry with a number removes that number only when its identifier matches
                    // or no identifier is given; every entry is echoed back whether or not
                    // anything was removed.
                    Map<String, Object> saved = me.internalNumbers.get(digits(String.valueOf(entry.get("number"))));
                    if (saved != null && (entry.get("identifier") == null || entry.get("identifier").equals(saved.get("identifier")))) {
                        me.internalNumbers.remove(digits(String.valueOf(entry.get("number"))));
                    }
                    answer.add(entry);
                }
                return ok(answer);
            }
            case "CHECK_USER": {
                List<Object> users = new ArrayList<>();
                List<String> wanted = stringList(p.get("numberList"));
                // Numbers and emails are looked up as one list, so a value sent twice gives its
                // user twice.
                wanted.addAll(stringList(p.get("emailList")));
                for (String who : wanted) {
                    Account account = find(who);
                    if (account == null) continue;
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("firstName", account.firstName);
                    info.put("lastName", account.lastName);
                    info.put("imageHash", account.img);
                    Map<String, Object> user = new LinkedHashMap<>();
                    user.put("username", account.number);
                    user.put("nickname", account.nickname);
                    user.put("email", account.email);
                    user.put("profileInfo", info);
                    users.add(user);
                }
                return ok(users);
            }
            case "CHECK_NUMBERS": {
                List<String> users = new ArrayList<>();
                // The numbers that have accounts come back exactly as they were sent.
                for (String number : stringList(p.get("contacts"))) if (byNumber(number) != null) users.add(number);
                return ok(users);
            }
            case "BLOCK_CONTACTS": {
                List<String> numbers = stringList(p.get("contacts"));
                String action = p.get("action");
                // add and remove store digits and answer 1; any other action, including none,
                // answers with the blocked list instead.
                if ("add".equals(action)) for (String n : numbers) me.blocked.add(digits(n));
                else if ("remove".equals(action)) for (String n : numbers) me.blocked.remove(digits(n));
                else return ok(new ArrayList<>(me.blocked));
                return ok(1);
            }
            case "ADD_TO_FAVORITE":
                // The contact is stored as parsed JSON, or null when malformed, and the answer is
                // the new count as text.
                me.favorites.add(parse(p.get("contact")));
                return ok(String.valueOf(me.favorites.size()));
            case "GET_DEEP_LINK": {
                String link = null;
                // An existing link for the caller is reused; otherwise a new eight-digit code is
                // made and kept.
                for (Map.Entry<String, String> e : deepLinks.entrySet()) if (e.getValue().equals(me.number)) link = e.getKey();
                if (link == null) deepLinks.put(link = code(8), me.number);
                return ok(BackendServer.base() + "/APPLICATION_LINK/i/" + link);
            }
            // endregion
            // region groups and channels
            case "GET_ROOMS": {
                // own=1 lists the rooms the caller owns; any other value lists rooms where the
                // caller is a member but not the owner.
                boolean owned = "1".equals(p.get("own"));
                List<Object> channels = new ArrayList<>();
                List<Object> groups = new ArrayList<>();
                for (Map<String, Object> room : rooms) {
                    boolean mine = me.number.equals(room.get("owner"));
                    // With owned false, a room the caller owns is skipped by the first test; with
                    // owned true, only owned rooms pass, and membership is not needed for them.
                    if (owned != mine || !((Collection<?>) room.get("members")).contains(me.number) && !mine) continue;
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("roomName", room.get("roomName"));
                    info.put("subject", room.get("subject"));
                    info.put("paid", room.get("paid"));
                    (Boolean.TRUE.equals(room.get("channel")) ? channels : groups).add(info);
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("channels", channels);
                body.put("groups", groups);
                return ok(body);
            }
            // endregion
            // region stickers
            case "GET_STICKERS_COUNTRY": {
                Set<String> countries = new LinkedHashSet<>();
                // Distinct countries in package order; packages without a country are left out.
                for (Map<String, Object> pack : stickerPackages.values()) if (pack.get("country") != null) countries.add((String) pack.get("country"));
                return ok(new ArrayList<>(countries));
            }
            case "PACKAGE_BY_COUNTRY_VIRUS": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> pack : stickerPackages.values()) {
                    Object country = pack.get("country");
                    // A package with no country is offered for every country, and a request with
                    // no country lists every package.
                    if (country == null || country.equals(p.get("country")) || p.get("country") == null) list.add(pack);
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("stickers", list);
                return ok(body);
            }
            case "GET_PACKAGE": {
                // The digits of the value name the package, so "pkg601" looks up 601; a missing or
                // digitless id looks up -1, which finds nothing.
                Map<String, Object> pack = stickerPackages.get(Integer.valueOf(digits(p.get("stickerPackageId")).isEmpty() ? "-1" : digits(p.get("stickerPackageId"))));
                return pack == null ? fail("Package not found") : ok(pack);
            }
            case "GET_MY_STICKERS": {
                List<Integer> mine = new ArrayList<>();
                for (Map.Entry<Integer, Map<String, Object>> e : stickerPackages.entrySet()) {
                    // A package counts as the caller's when it is free or its id is among the paid
                    // products.
                    if (Boolean.TRUE.equals(e.getValue().get("free")) || me.paidProducts.contains(String.valueOf(e.getKey()))) mine.add(e.getKey());
                }
                return ok(mine);
            }
            // endregion
            // region balance, rates and payments
            case "GET_USER_BALANCE": {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("balance", me.balance);
                body.put("currencyCode", me.currency);
                return ok(body);
            }
            case "PRICES":
            case "ADDITIONAL_PRICES": {
                // A missing countryCode becomes "NULL" once upper-cased, which finds no rate.
                Map<String, Object> rate = rates.get(String.valueOf(p.get("countryCode")).toUpperCase(Locale.ROOT));
                return rate == null ? fail("No rate for this country") : ok(rate);
            }
            case "GET_CALL_PRICE": {
                Map<String, Object> rate = rateFor(p.get("number"));
                if (rate == null) return fail("No rate for this number");
                Map<String, Object> out = new LinkedHashMap<>();
                // outCall and callBack are the same map; the price is the rate's mobile value, and
                // the currency is USD when no account is signed in.
                out.put("code", rate.get("phoneCode"));
                out.put("destination", rate.get("description"));
                out.put("price", rate.get("mobile"));
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("countryName", rate.get("description"));
                body.put("phoneCode", rate.get("phoneCode"));
                body.put("currencyCode", me == null ? "USD" : me.currency);
                body.put("outCall", out);
                body.put("callBack", out);
                return ok(body);
            }
            case "SEND_SMS":
            case "CALLBACK": {
                String to = p.containsKey("to") ? p.get("to") : p.get("callee");
                Map<String, Object> rate = rateFor(to);
                if (rate == null) return fail("No rate for this number");
                // The whole mobile rate is charged once per request; a balance below it fails
                // without charging.
                double price = ((Number) rate.get("mobile")).doubleValue();
                if (me.balance < price) return fail("Not enough balance");
                me.balance -= price;
                return ok(digits(to));
            }
            case "ADD_CREDIT_TRANSFER": {
                Account to = byNumber(p.get("username"));
                // The amount is parsed first, so a non-numeric one throws even for an unknown
                // receiver; a non-positive amount, or one above the balance, answers ok(false)
                // rather than a failure.
                double amount = Double.parseDouble(p.getOrDefault("amount", "0"));
                if (to == null) return fail("USER_DOES_NOT_EXIST");
                if (amount <= 0 || me.balance < amount) return ok(false);
                me.balance -= amount;
                to.balance += amount;
                Map<String, Object> payment = new LinkedHashMap<>();
                payment.put("method", "transfer");
                payment.put("amount", amount);
                payment.put("to", to.number);
                // Only the sender's history records the transfer.
                me.payments.add(payment);
                return ok(true);
            }
            case "GET_PAYMENT_HISTORY":
                return ok(me.payments);
            case "GET_CALL_HISTORY":
                return ok(me.paidCalls);
            case "ANDROID_PURCHASES":
            case "SUBSCRIPTION": {
                // A purchase counts as paid when its product id or its token was put in
                // paidProducts.
                boolean paid = me.paidProducts.contains(p.get("productId")) || me.paidProducts.contains(p.get("token"));
                // Each paid check records a time, which CHECK_PURCHASES_LIMIT counts.
                if (paid) me.purchaseTimes.add(System.currentTimeMillis());
                // A credit purchase counts as verified by its status alone; a subscription reads the body.
                if (!paid && "ANDROID_PURCHASES".equals(endpoint)) return fail("Purchase not verified");
                // Credit is added only when the token itself was in paidProducts; a purchase paid
                // only by its product id answers true and adds nothing.
                if ("ANDROID_PURCHASES".equals(endpoint) && me.paidProducts.remove(p.get("token"))) {
                    // a verified credit purchase adds its price (a number, or the store's price text) once; its token is spent
                    double amount = Double.parseDouble(p.getOrDefault("amount", "0").replaceAll("[^0-9.]", ""));
                    // An amount of "$4.99" leaves 4.99 after the filter, while a text with two
                    // dots, such as "1.000.50", throws NumberFormatException.
                    me.balance += amount;
                    Map<String, Object> payment = new LinkedHashMap<>();
                    payment.put("method", "Google Play");
                    payment.put("amount", amount);
                    me.payments.add(payment);
                }
                return ok(paid);
            }
            case "ANDROID_PAYMENTS":
                // A product is paid when its bucket id is among the paid products.
                return ok(me.paidProducts.contains(p.get("bucketId")));
            case "CHECK_PURCHASES_LIMIT": {
                long dayAgo = System.currentTimeMillis() - 24L * 3600 * 1000;
                me.purchaseTimes.removeIf(t -> t < dayAgo);
                // The limit comes from the system property backend.purchaseLimit, 5 by default, so
                // after five paid checks within a day the answer is false.
                return ok(me.purchaseTimes.size() < Integer.getInteger("backend.purchaseLimit", 5));
            }
            case "CHARGING_CARD": {
                // remove makes each card usable once; an unknown or spent card fails.
                Double amount = chargeCards.remove(p.get("card"));
                if (amount == null) return fail("Invalid or used card");
                me.balance += amount;
                Map<String, Object> payment = new LinkedHashMap<>();
                payment.put("method", "card");
                payment.put("amount", amount);
                me.payments.add(payment);
                return ok(true);
            }
            case "ADD_CREDIT":
            case "STRIPE_PAYMENT":
                // Card and online payments are always refused, so they never change a balance.
                return fail("Payment not approved");
            case "STRIPE_KEY":
                return fail("Payments are not available");
            case "GET_USER_MINING":
                // the credit the user has mined: nothing earns any here, as ADD_CREDIT approves none
                return ok("0");
            // endregion
            // region roaming numbers
            case "GET_ROAMING_LIST_ISO":
                // Entries come back in the order their country names were first saved.
                return ok(new ArrayList<>(me.roaming.values()));
            case "EDIT_ROAMING_NUMBER_ISO": {
                Object parsed = parse(p.get("roamingNumber"));
                if (!(parsed instanceof Map)) return fail("Invalid roaming number");
                @SuppressWarnings("unchecked") Map<String, Object> number = (Map<String, Object>) parsed;
                // A number saved without an active flag starts inactive.
                if (number.get("active") == null) number.put("active", false);
                // Saving again under the same countryName replaces the earlier entry.
                me.roaming.put(String.valueOf(number.get("countryName")), number);
                return ok(String.valueOf(number.get("roamingNumber")));
            }
            case "DELETE_ROAMING_NUMBER_ISO":
                return me.roaming.remove(p.get("country")) == null ? fail("No roaming number for this country") : ok(p.get("country"));
            case "SET_ROAMING_ACTIVE_ISO":
                if (!me.roaming.containsKey(p.get("country"))) return fail("No roaming number for this country");
                // Afterwards only the named country is active; every other entry is set to false.
                for (Map.Entry<String, Map<String, Object>> e : me.roaming.entrySet()) e.getValue().put("active", e.getKey().equals(p.get("country")));
                return ok(p.get("country"));
            // endregion
            // region virtual networks and services
            case "JOIN_NETWORK":
            case "GET_JOINED_NETWORK": {
                Map<String, Object> network = networksByToken.get(p.get("token"));
                if (network == null) return fail("INVALID_NETWORK");
                // The cast needs networkId to be stored as a Long in the network map.
                if ("JOIN_NETWORK".equals(endpoint)) me.networks.add((Long) network.get("networkId"));
                return ok(network);
            }
            case "LEAVE_NETWORK": {
                // The digits of networkId are read as a Long, -1 when there are none, so removal
                // from the Set<Long> can match.
                Long id = Long.valueOf(digits(p.get("networkId")).isEmpty() ? "-1" : digits(p.get("networkId")));
                if (!me.networks.remove(id)) return fail("NOT_JOINED");
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("leave", true);
                // The label of the network left is added when its id is still registered.
                for (Map<String, Object> network : networksByToken.values()) if (id.equals(network.get("networkId"))) body.put("label", network.get("label"));
                return ok(body);
            }
            case "GET_SERVICES_BY_TOKEN": {
                Map<String, String> service = servicesByToken.get(p.get("token"));
                return service == null ? fail("SERVICES_NOT_EXIST") : ok(service);
            }
            case "JOIN_SERVICES":
            case "LEAVE_SERVICES": {
                Map<String, String> service = null;
                // When several services share a serviceId, the last one in registration order is
                // used.
                for (Map<String, String> s : servicesByToken.values()) if (s.get("serviceId").equals(p.get("serviceId"))) service = s;
                if (service == null) return fail("SERVICES_NOT_EXIST");
                if ("JOIN_SERVICES".equals(endpoint)) me.services.add(service.get("serviceId"));
                else if (!me.services.remove(service.get("serviceId"))) return fail("USER_NOT_JOINED");
                return ok(service);
            }
            case "GET_JOINED_SERVICES": {
                List<Object> joined = new ArrayList<>();
                // Joined services come back in registration order.
                for (Map<String, String> s : servicesByToken.values()) if (me.services.contains(s.get("serviceId"))) joined.add(s);
                return ok(joined);
            }
            // endregion
            // region keys, desktop sign-in, files
            case "ADD_CRYPT_KEY":
                me.keys.clear();
                for (String field : new String[]{"identityKeyPublic", "signedKeyPublic", "signedPreKeySignature", "sessionKeyPublic"}) me.keys.put(field, p.get(field));
                // The earlier keys are cleared and the string keys stored before these three are
                // parsed as ints, so a missing or non-numeric value throws NumberFormatException
                // and leaves only the string keys.
                for (String field : new String[]{"signedPreKeyId", "sessionPreKeyId", "registrationId"}) me.keys.put(field, Integer.valueOf(p.get(field)));
                return ok(true);
            case "GET_CRYPT_KEY": {
                Account account = byNumber(p.get("number"));
                // A user with no stored keys fails the same way as an unknown number.
                return account == null || account.keys.isEmpty() ? fail("No keys for this user") : ok(account.keys);
            }
            case "QR_CODE": {
                // The password field must hold the caller's access token or password; the QR code
                // is then tied to the caller's number.
                if (!me.token.equals(p.get("password")) && !me.password.equals(p.get("password"))) return fail("User is not logged in");
                qrLogins.put(p.get("qrcode"), me.number);
                return ok(p.get("qrcode"));
            }
            case "GET_SIGNED_URL":
                // An archive of a package that is neither free nor paid fails before any URL is
                // made.
                if (unpaidPackage(me, p.get("bucket"), p.get("path"))) return fail("Sticker package not paid");
                return ok(files.sign(p.get("bucket"), p.get("method"), p.get("path")));
            case "GET_SIGNED_URL_LIST": {
                List<String> urls = new ArrayList<>();
                for (String path : stringList(p.get("paths"))) urls.add(files.sign(p.get("bucket"), p.get("method"), path));
                return ok(urls);
            }
            // endregion
            default:
                // Unknown endpoints give null.
                return null;
        }
    }

    /** Endpoints that answer without a signed-in account. */
    static boolean open(String endpoint) {
        // Of these, UNREGISTER_PUSH_NOTIFICATION, SEARCH_USER, LOCATION and GET_CALL_PRICE read me
        // and accept a null one; the rest do not read it.
        switch (endpoint) {
            case "CHECK_NUMBER": case "GET_VERIFY": case "SET_VERIFY": case "SET_VERIFY_CALL": case "SIGN_IN_VN":
            case "REGISTER_USER": case "REGISTER3": case "SIGN_IN_BY_PASSWORD": case "SIGN_IN_BY_EMAIL_PASSWORD":
            case "SIGN_IN_BY_NICKNAME_PASS": case "SIGN_IN_BY_NICKNAME": case "CHECK_IS_PASSWORD_EXIST":
            case "GET_USER_REGISTRATION_STATUS": case "IS_USER_REGISTERED": case "VALIDET_BY_EMAIL": case "SIGN_IN_BY_EMAIL":
            case "REGISTER_WITH_GOOGLE": case "FORGOT_PASSWORD": case "FORGOT_PASSWORD_SET_PIN": case "FORGOT_PASSWORD_UPDATE_PASSWORD": case "UNREGISTER_PUSH_NOTIFICATION":
            case "SEARCH_USER": case "PROFILE_GET": case "GET_PROFILES": case "LOCATION": case "CHECK_USER": case "CHECK_NUMBERS":
            case "GET_STICKERS_COUNTRY": case "PACKAGE_BY_COUNTRY_VIRUS": case "GET_PACKAGE": case "PRICES": case "ADDITIONAL_PRICES":
            case "GET_CALL_PRICE": case "GET_SERVICES_BY_TOKEN": case "GET_CRYPT_KEY": case "STRIPE_KEY":
                return true;
            default:
                return false;
        }
    }

    /** Stores a contact of the address book under its extId; its numbers say which are users. */
    private Map<String, Object> storeContact(Account me, Map<String, Object> contact) {
        // A contact seen before keeps its id, and a new extId gets the next id; a missing extId
        // becomes the key "null", so all such contacts share one entry.
        String extId = String.valueOf(contact.get("extId"));
        Map<String, Object> stored = me.contacts.get(extId);
        if (stored == null) {
            stored = new LinkedHashMap<>();
            stored.put("id", IDS.incrementAndGet());
            me.contacts.put(extId, stored);
        }
        stored.put("extId", extId);
        stored.put("firstName", contact.get("firstName"));
        stored.put("lastName", contact.get("lastName"));
        stored.put("modifiedDate", contact.get("modifiedDate"));
        // Numbers that are not a list become an empty list, so create and withUsers can walk them.
        stored.put("numbers", contact.get("numbers") instanceof Collection ? contact.get("numbers") : new ArrayList<>());
        // Every store moves updated to now, which DIFF_CONTACTS compares against the sync time.
        stored.put("updated", System.currentTimeMillis());
        return withUsers(stored);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> withUsers(Map<String, Object> contact) {
        // The answer is a copy, so removing updated leaves the stored contact unchanged.
        Map<String, Object> answer = new LinkedHashMap<>(contact);
        answer.remove("updated");
        List<Object> numbers = new ArrayList<>();
        Object list = contact.get("numbers");
        if (list instanceof Collection) {
            for (Object o : (Collection<?>) list) {
                Map<String, Object> number = new LinkedHashMap<>((Map<String, Object>) o);
                String email = number.get("email") == null ? "" : String.valueOf(number.get("email"));
                // An entry with an email is matched by email and takes the account's number as
                // fullNumber; otherwise it is matched by number, and fullNumber is its digits even
                // when no account has them.
                Account account = !email.isEmpty() ? find(email) : byNumber(String.valueOf(number.get("number")));
                number.put("fullNumber", account != null && !email.isEmpty() ? account.number : digits(String.valueOf(number.get("number"))));
                // zangi is true when an account was found for the entry.
                number.put("zangi", account != null);
                numbers.add(number);
            }
        }
        answer.put("numbers", numbers);
        return answer;
    }

    /**
     * Whether the path is the archive (android/<id>/.../*.zip in the stickers bucket) of a package
     * that is not free and that the account has not paid for; its previews stay open to all.
     */
    private boolean unpaidPackage(Account me, String bucket, String path) {
        if (!"zangistickersnew".equals(bucket) || path == null || !path.endsWith(".zip")) return false;
        // A leading slash is dropped, and all digits of the second segment name the package:
        // android/601/stickers.zip names 601, and extra digits in that segment change the id.
        String[] seg = path.replaceFirst("^/+", "").split("/");
        Map<String, Object> pack = seg.length < 2 || digits(seg[1]).isEmpty() ? null : stickerPackages.get(Integer.valueOf(digits(seg[1])));
        // Payment is checked by the package id in text form.
        return pack != null && !Boolean.TRUE.equals(pack.get("free")) && !me.paidProducts.contains(digits(seg[1]));
    }

    /** The rate whose phone code is the longest prefix of the number. */
    private Map<String, Object> rateFor(String number) {
        // With rates for phone codes 3 and 374, the number 37491... picks 374; of two codes of the
        // same length, the first in map order is kept, and no prefix match gives null.
        String d = digits(number);
        Map<String, Object> best = null;
        for (Map<String, Object> rate : rates.values()) {
            String code = String.valueOf(rate.get("phoneCode"));
            if (d.startsWith(code) && (best == null || code.length() > String.valueOf(best.get("phoneCode")).length())) best = rate;
        }
        return best;
    }
}
