package com.zalrebex.zangi.core.model.sms;

/** SKELETON */
public class ZangiMessage {
    public ZangiMessage() {}
    public ZangiMessage(android.database.Cursor c) {}
    public static final int HORIZONTAL = 0; public static final int VERTICAL = 1; public static final int SQUARE = 2;
    public static final class Companion { public static int getHORIZONTAL() { return HORIZONTAL; } public static int getVERTICAL() { return VERTICAL; } public static int getSQUARE() { return SQUARE; } }
}
