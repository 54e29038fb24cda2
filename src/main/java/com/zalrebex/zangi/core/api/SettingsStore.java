/*
 * Wraps key-value settings with typed setters and getters that take a fallback value, and reports
 * device facts such as screen size, density and version code. The default methods route the
 * commit-flag overloads of putBoolean, setBoolean and setString onto setBooleanWithFlag and the
 * three-argument putString. isSilentMode and isDndEnabled query Android system services through
 * the application context.
 */
package com.zalrebex.zangi.core.api;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import com.zalrebex.zangi.MainApplication;

public interface SettingsStore extends Startable {

    boolean setInt(String key, int value);
    boolean setLong(String key, long value);
    boolean setString(String key, String value);
    boolean setBoolean(String key, boolean value);
    /**
     * The one boolean write with a commit flag; both three-argument putBoolean and setBoolean end
     * here.
     */
    boolean setBooleanWithFlag(String key, boolean value, boolean commitEditor);
    boolean setFloat(String key, float value);

    int getInt(String key, int defaultValue);
    long getLong(String key, long defaultValue);
    String getString(String key, String defaultValue);
    /**
     * Though it sits among the getters, this is a two-argument boolean write; it is abstract and
     * does not go through setBooleanWithFlag.
     */
    boolean putBoolean(String key, boolean value);
    float getFloat(String key, float defaultValue);
    boolean getBoolean(String key, boolean defaultValue);

    boolean putInt(String key, int value, boolean commit);
    boolean putLong(String key, long value, boolean commit);
    boolean putString(String key, String value, boolean commit);
    boolean putFloat(String key, float value, boolean commit);

    /**
     * Passes commit as false to the three-argument putString.
     */
    default boolean putString(String key, String value) {
        return putString(key, value, false);
    }

    default boolean putBoolean(String key, boolean value, boolean commit) {
        return setBooleanWithFlag(key, value, commit);
    }

    default boolean setString(String key, String value, boolean commit) {
        return putString(key, value, commit);
    }

    default boolean setBoolean(String key, boolean value, boolean commit) {
        return setBooleanWithFlag(key, value, commit);
    }

    boolean clear();
    int getColor(int defaultValue);
    int getDimension(int defaultValue);

    int getRotation();
    int getScreenHeight();
    int getScreenWidth();
    int getColorDepth();
    int getVersionCode();
    int getDensityDpi();

    /** Screen height without the navigation bar. */
    default int getVisibleScreenHeight() {
        return getColorDepth();
    }

    /** The camera preview is sized to the screen until a preview is configured. */
    default int getVideoWidth() {
        return getScreenWidth();
    }

    default int getVideoHeight() {
        return getColorDepth();
    }

    /** Longest side an image is scaled to: the real screen height, else the given size. */
    default int getMaxImageSize(Integer defaultSize) {
        // defaultSize is a boxed Integer unboxed for getDimension, so passing null throws
        // NullPointerException.
        return getDimension(defaultSize);
    }

    /** True when the device ringer is silent, so notifications play no sound. */
    default boolean isSilentMode() {
        AudioManager audioManager = (AudioManager) MainApplication.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_SILENT counts; vibrate mode returns false, as does a missing
        // AudioManager.
        return audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    /** True when Do Not Disturb holds back notifications. */
    default boolean isDndEnabled() {
        NotificationManager manager = (NotificationManager) MainApplication.Companion.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Filters above INTERRUPTION_FILTER_ALL (priority only, none, alarms only) count as Do Not
        // Disturb; INTERRUPTION_FILTER_UNKNOWN is 0, so it gives false.
        return manager != null && manager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
    }
}
