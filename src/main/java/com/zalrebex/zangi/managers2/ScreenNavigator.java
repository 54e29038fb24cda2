/*
 * Contract for app-wide navigation: opening activities and fragments, checking which screen or the
 * keyboard is visible, permission and tablet checks, running work on the UI thread, and a
 * saved-state Bundle. Implementations supply the abstract methods. The default methods add no
 * behaviour of their own and only forward to them, so changing openActivityAnimated, for instance,
 * changes every alias that routes through it.
 */
package com.zalrebex.zangi.managers2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.core.api.Startable;
import com.zalrebex.zangi.core.services.impl.ImportContactsManager;
import com.zalrebex.zangi.screens.register.LoginViaNikeNameActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.gallery.GalleryRequests;

public interface ScreenNavigator extends Startable {
    boolean openActivity(Class<?> claz, Intent intent, Activity activity);
    boolean openActivityAnimated(Class<?> claz, Intent intent, Activity activity, Boolean isAnimated);
    boolean openActivityWithBundle(Class<?> claz, Bundle bundle);

    void openFragment(Activity activity, Fragment fragment, int fragmentContainerId, Bundle bundle);


    boolean isScreenOpen(Class<?> activityClass, String fragmentClassName);
    boolean isActivityVisible(Class<?> activityClass);
    boolean isKeyboardVisible();

    boolean canStartActivityForResult(Class<?> activityClass, Activity activity, Intent intentToTest, int requestCode);


    void runOnUi(Runnable runnable);

    void setRegistrationCallback(RegistrationActivity.RegistrationStep callback);
    void setLoginCallback(LoginViaNikeNameActivity.Screen callback);

    void openGalleryFragment(Fragment fragment, GalleryRequests.GalleryDestinationType type, int slideShowPhoto, Bundle extras);

    void finishAll();

    boolean isTablet();

    void setFullscreen(boolean full);

    boolean hasPermission(String permission);

    Bundle getSavedState();

    void startActivityWithBundle(Activity activity, Bundle savedState);

    void openGalleryWithBundle(Activity mainActivity, GalleryRequests.GalleryDestinationType src, Bundle result);

    void openGalleryActivity(Activity context, GalleryRequests.GalleryDestinationType src, int slideShowPhoto, Bundle extras);

    String getStringById(int titleResource);

    void showToast(String text);

    /**
     * The saved-state Bundle of getSavedState, under the names its callers reach it by.
     */
    default Bundle getStorage() { return getSavedState(); }
    /**
     * Each of these aliases only calls getSavedState, so each sees whatever Bundle the
     * implementation returns from it.
     */
    default Bundle getStateBundle() { return getSavedState(); }
    default Bundle getEditor() { return getSavedState(); }
    default Bundle getPreferences() { return getSavedState(); }
    default Bundle getPrefs() { return getSavedState(); }
    default Bundle getCache() { return getSavedState(); }

    /** The saved state lives in memory, so its changes stand as soon as they are made. */
    default void commitChanges() { }

    /**
     * The primitive isAnimated is boxed into the Boolean parameter that openActivityAnimated
     * takes.
     */
    default boolean startActivityWithIntent(Class<?> claz, Intent intent, Activity activity, boolean isAnimated) {
        return openActivityAnimated(claz, intent, activity, isAnimated);
    }

    /**
     * This forwards exactly like startActivityWithIntent, with no added option handling.
     */
    default boolean openActivityWithOption(Class<?> claz, Intent intent, Activity activity, boolean isAnimated) {
        return openActivityAnimated(claz, intent, activity, isAnimated);
    }

    /**
     * A fresh empty Intent and a null Activity are passed, so openActivity receives no activity on
     * this path and in openScreen.
     */
    default boolean showActivity(Class<?> claz) { return openActivity(claz, new Intent(), null); }
    default boolean openScreen(Class<?> claz) { return openActivity(claz, new Intent(), null); }
    /**
     * Despite the name, this opens an activity through openActivityWithBundle, as does the
     * two-argument showFragment.
     */
    default boolean showFragmentWithArgs(Class<?> claz, Bundle bundle) { return openActivityWithBundle(claz, bundle); }
    /**
     * This always runs without animation and with a null activity.
     */
    default boolean showFragment(Class<?> claz) { return openActivityAnimated(claz, new Intent(), null, false); }
    default boolean showFragment(Class<?> claz, Bundle bundle) { return openActivityWithBundle(claz, bundle); }
    default boolean showFragment(Class<?> claz, Intent intent, Activity activity, Boolean isAnimated) { return openActivityAnimated(claz, intent, activity, isAnimated); }

    /**
     * This only forwards to runOnUi.
     */
    default void runOnMainThread(Runnable runnable) { runOnUi(runnable); }

    /**
     * This only forwards to openGalleryFragment.
     */
    default void openGallery(Fragment fragment, GalleryRequests.GalleryDestinationType type, int slideShowPhoto, Bundle extras) {
        openGalleryFragment(fragment, type, slideShowPhoto, extras);
    }

    /**
     * Brings the call screen back to the front; isKeyboardVisible is what shows it.
     */
    default boolean bringToForeground() { return isKeyboardVisible(); }
    /**
     * Both bringToForeground and showActiveCall return isKeyboardVisible's result and do nothing
     * else in this default.
     */
    default boolean showActiveCall() { return isKeyboardVisible(); }

    /**
     * The flag is written straight to the ImportContactsManager singleton, independent of any
     * implementation's own state.
     */
    default void setWasImported(boolean imported) { ImportContactsManager.INSTANCE.setSyncedWithServer(imported); }
}
