/*
 * Request codes map to fixed permission arrays, and requestPermissions checks them against the
 * granted ones. When some are missing and it may ask, it adds a headless PermissionFragment that
 * shows the system dialog and forwards the answer, or falls back to the activity's own request.
 * The other public request methods pass their arguments straight to requestPermissions; the
 * rationale form always sets ask.
 */
package com.zalrebex.zangi.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Runtime permissions by request code. Each call answers at once whether every permission of the
 * code is already granted. When not, and asking is allowed, the system dialog is shown and the
 * callback gets the answer: each permission with whether it is granted, and whether all are.
 */
public final class PermissionHelper {

    private static final String TAG = "PermissionHelper";
    private static final String FRAGMENT_TAG = "com.zalrebex.elloapp.PERMISSION_REQUEST";

    /**
     * Codes 1002 and 1011 ask for the same permission, as do 1001 and 1012; only the code differs.
     */
    private static final SparseArray<String[]> PERMISSIONS = new SparseArray<>();

    static {
        PERMISSIONS.put(1001, new String[]{Manifest.permission.RECORD_AUDIO});
        PERMISSIONS.put(1002, new String[]{Manifest.permission.CAMERA});
        PERMISSIONS.put(1006, new String[]{Manifest.permission.READ_CONTACTS});
        PERMISSIONS.put(1007, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        PERMISSIONS.put(1009, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        PERMISSIONS.put(1010, new String[]{Manifest.permission.WRITE_CONTACTS});
        PERMISSIONS.put(1011, new String[]{Manifest.permission.CAMERA});
        PERMISSIONS.put(1012, new String[]{Manifest.permission.RECORD_AUDIO});
    }

    /**
     * The pairs keep the order in which the permissions were asked.
     */
    public interface PermissionCallback {
        void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean allGranted);
    }

    /**
     * Adds no methods, so it can be passed wherever a PermissionCallback is taken.
     */
    public interface PermissionSuccessCallback extends PermissionCallback {
    }

    private PermissionHelper() {
    }

    /**
     * True when every permission of requestCode is granted. Otherwise, with ask set and an
     * activity to ask from, requests the missing ones; the callback then gets the answer.
     */
    public static boolean requestPermissions(Context context, int requestCode, boolean ask, PermissionCallback callback) {
        // Looked up before the null check, so an unknown code throws IllegalArgumentException even
        // without a context.
        String[] permissions = permissionsFor(requestCode);
        if (context == null) {
            return false;
        }
        // When all are already granted this returns true and the callback is never called.
        if (isGranted(context, permissions)) {
            return true;
        }
        // Only an Activity can show the dialog; any other context just logs the missing
        // permissions.
        if (ask && context instanceof Activity) {
            ask((Activity) context, requestCode, permissions, callback);
        } else {
            Logger.info(TAG, "Permissions of request " + requestCode + " are missing");
        }
        // False is also returned when the dialog was shown; the answer arrives later through the
        // callback.
        return false;
    }

    public static boolean requestPermissionsWithRationale(Context context, int requestCode, PermissionCallback callback) {
        return requestPermissions(context, requestCode, true, callback);
    }

    public static boolean checkPermission(Context context, int requestCode, boolean ask, PermissionCallback callback) {
        return requestPermissions(context, requestCode, ask, callback);
    }

    public static boolean checkPermissions(Context context, int requestCode, boolean ask, PermissionCallback callback) {
        return requestPermissions(context, requestCode, ask, callback);
    }

    static String[] permissionsFor(int requestCode) {
        String[] permissions = PERMISSIONS.get(requestCode);
        if (permissions == null) {
            throw new IllegalArgumentException("Unknown permission request " + requestCode);
        }
        return permissions;
    }

    /**
     * One denied permission is enough: for 1009 with the camera granted and audio denied, the
     * result is false.
     */
    static boolean isGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static void ask(Activity activity, int requestCode, String[] permissions, PermissionCallback callback) {
        // A finishing activity, or one that is not a FragmentActivity, takes the plain request
        // below, and the callback is not called.
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            // After the state is saved a newly added fragment could be lost, so the plain activity
            // request is used instead.
            if (!manager.isStateSaved()) {
                PermissionFragment fragment = new PermissionFragment();
                fragment.requestCode = requestCode;
                fragment.permissions = permissions;
                fragment.callback = callback;
                // commitNow runs the add at once rather than queuing it.
                manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
                return;
            }
        }
        // Without a fragment host the answer reaches only the activity itself.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Asks once from the activity it is added to, hands the answer to the callback and removes
     * itself.
     */
    public static class PermissionFragment extends Fragment {
        /**
         * These fields are set before the add and are not saved, so a fragment the system
         * recreates has them empty.
         */
        int requestCode;
        String[] permissions;
        PermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Recreated by the system without its request: nothing to ask.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            // The answer comes back to this fragment's onRequestPermissionsResult.
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int code, @NonNull String[] asked, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(code, asked, grantResults);
            ArrayList<Pair<String, Boolean>> results = new ArrayList<>();
            // An empty answer, as when the dialog is cancelled, gives an empty list and allGranted
            // false.
            boolean allGranted = asked.length > 0;
            for (int i = 0; i < asked.length; i++) {
                // A missing grant entry counts as denied: asked camera and audio with results
                // granted and denied gives (camera, true), (audio, false) and allGranted false.
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                results.add(new Pair<>(asked[i], granted));
                allGranted &= granted;
            }
            // Removed only while still attached; the callback below runs either way.
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            // A null callback is allowed; the answer is then dropped.
            if (callback != null) {
                callback.onResult(results, allGranted);
            }
        }
    }
}
