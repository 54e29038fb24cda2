/*
 * Three-way filter on whether a contact uses Zangi, with integer codes.
 */
package com.zalrebex.zangi.core.enums;

public enum  ZangiFilter {
    NON_ZANGI(0),
    ZANGI(1),
    ALL(2);

    private final int code;
    private static ZangiFilter[] cachedValues = ZangiFilter.values();

    ZangiFilter(int code) {
        this.code = code;
    }

    /**
     * Indexes the values array by code. This works because each code equals its ordinal. For
     * example, 2 gives ALL, and codes outside 0–2 throw ArrayIndexOutOfBoundsException.
     */
    public static ZangiFilter fromCode(int code) {
        return cachedValues[code];
    }

    public int getCode() {
        return code;
    }
}
