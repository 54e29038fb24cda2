/*
 * Each method forwards straight to PermissionHelper, so return values, the exception on an unknown
 * code and when the callback runs are all PermissionHelper's.
 */
package com.zalrebex.zangi.core.utils;

import android.content.Context;

import com.zalrebex.zangi.MainApplication;

/**
 * The permission requests under the names the call, contact and file code uses; the requests
 * themselves are PermissionHelper's.
 */
public final class PermissionUtils {

    /**
     * Adds nothing, so it is accepted wherever PermissionHelper takes its callback.
     */
    public interface PermissionCallback extends PermissionHelper.PermissionCallback {
    }

    private PermissionUtils() {
    }

    public static boolean requestPermissions(Context context, int requestCode, boolean ask, PermissionHelper.PermissionCallback callback) {
        return PermissionHelper.requestPermissions(context, requestCode, ask, callback);
    }

    public static boolean requestPermission(Context context, int requestCode, boolean ask, PermissionHelper.PermissionCallback callback) {
        return PermissionHelper.requestPermissions(context, requestCode, ask, callback);
    }

    public static boolean requestPermissionsWithRationale(Context context, int requestCode, PermissionHelper.PermissionCallback callback) {
        return PermissionHelper.requestPermissionsWithRationale(context, requestCode, callback);
    }

    /**
     * Uses MainApplication's context; a dialog can appear only when that context is an Activity,
     * otherwise this just reports whether all are granted.
     */
    public static boolean hasPermissions(int requestCode, boolean ask, PermissionHelper.PermissionCallback callback) {
        return PermissionHelper.requestPermissions(MainApplication.Companion.getContext(), requestCode, ask, callback);
    }
}
