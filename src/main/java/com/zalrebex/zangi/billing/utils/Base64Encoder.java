package com.zalrebex.zangi.billing.utils;

import android.util.Base64;

/**
 * Base64 text of raw bytes, on one line, as sent in a purchase's developer payload.
 */
public class Base64Encoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
