package com.zalrebex.zangi.core.utils;

import com.zalrebex.zangi.ZangiEngine;

import java.security.SecureRandom;

/**
 * Null-safe string checks and parsing.
 */
public final class StringUtils {

    private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String LAST_CALL_NUMBER_KEY = "IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b";
    private static final SecureRandom random = new SecureRandom();

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return isEmpty(value);
    }

    public static String emptyString() {
        return "";
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLongOrDefault(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        return parseLongOrDefault(value, defaultValue);
    }

    /** Trims the text and turns every run of white space inside it into one space. */
    public static String normalizeSpaces(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replaceAll("\\s+", " ");
    }

    /** The part after the last dash, e.g. the creator's number in a group jid; else fallback. */
    public static String getSuffixAfterDash(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        int dash = value.lastIndexOf('-');
        if (dash < 0 || dash == value.length() - 1) {
            return fallback;
        }
        return value.substring(dash + 1);
    }

    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }

    /** What the dial pad accepts as a number to call: digits, '*' and '#', with an optional plus. */
    public static boolean isValidNumber(String number) {
        return number != null && number.matches("\\+?[0-9*#]+");
    }

    /** The number dialed last, offered again when the dial pad is empty. */
    public static String getDefaultNumber() {
        return ZangiEngine.getInstance().getSettingsStore().getString(LAST_CALL_NUMBER_KEY, "");
    }
}
