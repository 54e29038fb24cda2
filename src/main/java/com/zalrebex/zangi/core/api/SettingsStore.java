package com.zalrebex.zangi.core.api;

/**
 * The set methods return a boolean result. The put methods also take an explicit commit flag.
 */
public interface SettingsStore extends Startable {

    boolean setInt(String key, int value);
    boolean setLong(String key, long value);
    boolean setString(String key, String value);
    boolean setBoolean(String key, boolean value);
    boolean setBooleanWithFlag(String key, boolean value, boolean f);
    boolean setFloat(String key, float value);

    int getInt(String key, int def);
    long getLong(String key, long def);
    String getString(String key, String def);
    /**
     * Despite sitting with the getters, this takes a value to store.
     */
    boolean putBoolean(String key, boolean value);
    float getFloat(String key, float def);
    boolean getBoolean(String key, boolean def);

    boolean putInt(String key, int value, boolean commit);
    boolean putLong(String key, long value, boolean commit);
    boolean putString(String key, String value, boolean commit);
    boolean putFloat(String key, float value, boolean commit);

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
    /**
     * Colors and dimensions are looked up by int key, unlike the String keys used above.
     */
    int getColor(int key);
    int getDimension(int key);

    int getRotation();
    int getScreenHeight();
    int getScreenWidth();
    int getColorDepth();
    int getVersionCode();
    int getDensityDpi();
}
