/*
 * Key-value settings store over one private SharedPreferences file, with a static map,
 * settingsCache, that answers every read. The constructor loads the file's entries into that map
 * and makes sure CURRENT_COUNTRY_ISO is set; each put updates the map through storeValue and
 * stages the value on one shared Editor, committing only when asked. With a null application
 * context at construction, preferences and editor stay null, so gets return their defaults and
 * puts return false. The screen and density methods cache figures in int fields, filling each on
 * first use from the engine's settings or a fresh measurement.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.SettingsStore;
import com.zalrebex.zangi.core.calc.country.CountryInfo;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.sync.ContactNumberValidator;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PrefKeys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesService extends ZangiBaseService implements SettingsStore {
    private static final String LOG_TAG = "PreferencesService";
    /**
     * Static, yet reassigned by the constructor; with the singleton holder it is built once, and
     * it mirrors only keys loaded at start or written through this class.
     */
    private static Map<String, Object> settingsCache;

    /**
     * One Editor for the life of the service: values from unforced puts accumulate on it, and any
     * later commit from a forced put writes them all to disk together.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    /**
     * Each screen cache uses 0 to mean not loaded yet, so a device that measures 0 is re-read and
     * re-measured on every call.
     */
    private int screenWidthCache = 0;
    private int screenHeightCache = 0;
    private int screenRealWidthCache = 0;
    private int screenRealHeightCache = 0;
    private int dpiCache = 0;

    private PreferencesService() {
        Context context = MainApplication.Companion.getAppContext();
        settingsCache = new HashMap<String, Object>();
        if (context != null) {
            preferences = context.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE);
            editor = preferences.edit();
            // Copies every stored entry with its stored type (Integer, Long, Float, Boolean,
            // String or string set), which the typed getters later cast back.
            Map<String, ?> entries = preferences.getAll();
            settingsCache = new HashMap<String, Object>();
            for (Map.Entry entry : entries.entrySet()) {
                settingsCache.put((String) entry.getKey(), entry.getValue());
            }

            // When the ISO key is missing but AppConstants.currentCountryKey holds a name, the
            // entry store's CountryInfo for that name supplies the ISO code; with no match nothing
            // is set here.
            if (!settingsCache.containsKey("CURRENT_COUNTRY_ISO")) {
                if (settingsCache.containsKey(AppConstants.currentCountryKey)) {
                    String name = (String) settingsCache.get(AppConstants.currentCountryKey);
                    CountryInfo info = MainApplication.Companion.getEntryStoreService().getContact(name);
                    if (info != null) {
                        setString("CURRENT_COUNTRY_ISO", info.getIsoCode());
                    }
                }
            }
            // Fallback when the step above set nothing: the first CountryInfo from getAllContacts
            // gives the code, and get(0) throws IndexOutOfBoundsException if that list is empty.
            if (!settingsCache.containsKey("CURRENT_COUNTRY_ISO")) {
                List<CountryInfo> countryInfoList = MainApplication.Companion.getEntryStoreService().getAllContacts();
                CountryInfo info = countryInfoList.get(0);
                // Goes through setString, so the value is in the cache at once but only staged on
                // the editor, not committed.
                setString("CURRENT_COUNTRY_ISO", info.getIsoCode());
            }
        }
    }

    public static PreferencesService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the cached density dpi: it is read from the configuration service under DPI_KEY,
     * measured when that reads 0, and then saved with a forced commit so later runs skip the
     * measurement.
     */
    @Override
    public int getScreenHeight() {
        if (dpiCache == 0) {
            dpiCache = getConfigurationService().getInt(PrefKeys.DPI_KEY, 0);
            if (dpiCache == 0) {
                dpiCache = ContactNumberValidator.INSTANCE.getDensityDpi(MainApplication.Companion.getAppContext());
                getConfigurationService().putInt(PrefKeys.DPI_KEY, dpiCache, true);
            }
        }

        return dpiCache;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return defaultValue;
        }
        Object value = settingsCache.get(key);
        if (value == null) {
            return defaultValue;
        }
        // The cast needs the key to hold a Float; a key written by another typed put throws
        // ClassCastException here.
        return (Float) value;
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return defaultValue;
        }
        Object value = settingsCache.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (String) value;
    }

    /**
     * Returns the real screen width: engine setting first, then index 0 of getRealScreenSize,
     * saved back; a 0 measurement returns 480 and leaves the cache at 0.
     */
    @Override
    public int getDensityDpi() {
        if (screenRealWidthCache == 0) {
            screenRealWidthCache = ZangiEngine.getInstance().getSettings().getInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", 0);
            if (screenRealWidthCache == 0) {
                int[] screenDimensions = ContactNumberValidator.INSTANCE.getRealScreenSize(getContext());
                ZangiEngine.getInstance().getSettings().setInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", screenDimensions[0]);
                screenRealWidthCache = screenDimensions[0];
                if (screenRealWidthCache == 0) {
                    return 480;
                }
            }
        }
        return screenRealWidthCache;
    }

    /**
     * Real screen height, index 1 of getRealScreenSize; it shares screenRealHeightCache and its
     * key with getRotation, and only the fallback differs, here the caller's defaultValue.
     */
    @Override
    public int getDimension(int defaultValue) {
        if (screenRealHeightCache == 0) {
            screenRealHeightCache = ZangiEngine.getInstance().getSettings().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
            if (screenRealHeightCache == 0) {
                int[] screenDimensions = ContactNumberValidator.INSTANCE.getRealScreenSize(getContext());
                ZangiEngine.getInstance().getSettings().setInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", screenDimensions[1]);
                screenRealHeightCache = screenDimensions[1];
                if (screenRealHeightCache == 0) {
                    return defaultValue;
                }
            }
        }
        return screenRealHeightCache;
    }

    @Override
    public boolean putInt(String key, int value, boolean force) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return false;
        }
        // Updates the cache before staging, so a read right after an unforced put sees the new
        // value even though nothing is on disk yet.
        storeValue(key, value);
        editor.putInt(key, value);
        // With force true the result is commit's result; with false it is true without committing,
        // and the value stays staged on the editor.
        if (force) {
            return editor.commit();
        } else {
            return true;
        }
    }

    /**
     * Same path and cache as getDimension, but a 0 measurement returns 480.
     */
    @Override
    public int getRotation() {
        if (screenRealHeightCache == 0) {
            screenRealHeightCache = ZangiEngine.getInstance().getSettings().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
            if (screenRealHeightCache == 0) {
                int[] screenDimensions = ContactNumberValidator.INSTANCE.getRealScreenSize(getContext());
                ZangiEngine.getInstance().getSettings().setInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", screenDimensions[1]);
                screenRealHeightCache = screenDimensions[1];
                if (screenRealHeightCache == 0) {
                    return 480;
                }
            }
        }
        return screenRealHeightCache;
    }

    /**
     * A quarter of the configuration service's screen width, by integer division: a width of 1080
     * gives 270, and 1081 also gives 270.
     */
    @Override
    public int getVersionCode() {
        return getConfigurationService().getScreenWidth() / 4;
    }

    @Override
    public boolean putFloat(String key, float value, boolean force) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return false;
        }
        storeValue(key, value);
        editor.putFloat(key, value);
        if (force) {
            return editor.commit();
        } else {
            return true;
        }
    }

    /**
     * Screen height from index 1 of getScreenSize, under its height key; it shares
     * screenHeightCache with getColorDepth and falls back to defaultValue on a 0 measurement.
     */
    @Override
    public int getColor(int defaultValue) {
        if (screenHeightCache == 0) {
            screenHeightCache = ZangiEngine.getInstance().getSettings().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
            if (screenHeightCache == 0) {
                int[] screenDimensions = ContactNumberValidator.INSTANCE.getScreenSize(getContext());
                ZangiEngine.getInstance().getSettings().setInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", screenDimensions[1]);
                screenHeightCache = screenDimensions[1];
                if (screenHeightCache == 0) {
                    return defaultValue;
                }
            }
        }
        return screenHeightCache;
    }

    @Override
    public boolean putString(String key, String value, boolean force) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return false;
        }
        storeValue(key, value);
        editor.putString(key, value);
        if (force) {
            return editor.commit();
        } else {
            return true;
        }
    }

    @Override
    public boolean setFloat(String key, float value) {
        boolean result = putFloat(key, value, false);
        return result;
    }

    /**
     * Never commits; setBooleanWithFlag with true writes at once.
     */
    @Override
    public boolean setBoolean(String key, boolean value) {
        return setBooleanWithFlag(key, value, false);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return defaultValue;
        }
        Object value = settingsCache.get(key);
        if (value == null) {
            return defaultValue;
        }
        return (Boolean) value;
    }

    // Keeps the in-memory copy of the preferences in sync with the pending edits.
    public synchronized void storeValue(String key, Object value) {
        // After this check the key is present, so the loop below finds it and sets the new value;
        // the end state equals a single settingsCache.put(key, value).
        if (!settingsCache.containsKey(key)) {
            settingsCache.put(key, value);
        }
        for (Map.Entry<String, Object> item : settingsCache.entrySet()) {
            if (item.getKey().equals(key)) {
                item.setValue(value);
            }
        }
    }

    @Override
    public boolean clear() {
        // Empties the cache even when there is no editor and false is returned.
        settingsCache.clear();
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return false;
        }
        return editor.clear().commit();
    }

    /**
     * Screen width from index 0 of getScreenSize, cached and saved under its width key; it returns
     * 480 without caching when the measurement is 0.
     */
    @Override
    public int getScreenWidth() {
        if (screenWidthCache == 0) {
            screenWidthCache = ZangiEngine.getInstance().getSettings().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0);
            if (screenWidthCache == 0) {
                int[] screenDimensions = ContactNumberValidator.INSTANCE.getScreenSize(getContext());
                ZangiEngine.getInstance().getSettings().setInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", screenDimensions[0]);
                screenWidthCache = screenDimensions[0];
                if (screenWidthCache == 0) {
                    return 480;
                }
            }
        }
        return screenWidthCache;
    }

    @Override
    public boolean setLong(String key, long value) {
        boolean result = putLong(key, value, false);
        return result;
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        return setBooleanWithFlag(key, value, false);
    }

    /**
     * setBoolean and putBoolean both route here with commitEditor false, so neither of them
     * commits.
     */
    @Override
    public boolean setBooleanWithFlag(String key, boolean value, boolean commitEditor) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return false;
        }

        storeValue(key, value);
        editor.putBoolean(key, value);
        if (commitEditor) {
            return editor.commit();
        } else {
            return true;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return defaultValue;
        }
        Object value = settingsCache.get(key);

        if (value == null) {
            return defaultValue;
        }

        // Unboxing cast: an absent key gives the default, but a key stored as Long or another type
        // throws ClassCastException.
        return (Integer) value;
    }

    @Override
    public boolean putLong(String key, long value, boolean force) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return false;
        }
        storeValue(key, value);
        editor.putLong(key, value);
        if (force) {
            return editor.commit();
        } else {
            return true;
        }
    }

    @Override
    public boolean start() {
        Logger.debug(LOG_TAG, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Logger.debug(LOG_TAG, "stopping...");
        return true;
    }

    @Override
    public boolean setInt(String key, int value) {
        boolean result = putInt(key, value, false);
        return result;
    }

    /**
     * Same source and cache as getColor; only the fallback differs, the constant 0x280 instead of
     * defaultValue.
     */
    @Override
    public int getColorDepth() {
        if (screenHeightCache == 0) {
            screenHeightCache = ZangiEngine.getInstance().getSettings().getInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", 0);
            if (screenHeightCache == 0) {
                int[] screenDimensions = ContactNumberValidator.INSTANCE.getScreenSize(getContext());
                ZangiEngine.getInstance().getSettings().setInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", screenDimensions[1]);
                screenHeightCache = screenDimensions[1];
                if (screenHeightCache == 0) {
                    return 0x280;
                }
            }
        }
        return screenHeightCache;
    }

    @Override
    public boolean setString(String key, String value) {
        boolean result = putString(key, value, false);
        return result;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        if (editor == null) {
            Logger.error(LOG_TAG, "Settings are null");
            return defaultValue;
        }
        Object value = settingsCache.get(key);
        if (value == null) {
            return defaultValue;
        }

        // Values loaded from disk keep their stored type, so a key saved as an int can be read
        // only through getInt; this cast throws for it.
        return (Long) value;
    }

    private static class InstanceHolder {
        /**
         * Built on the first getInstance call; the constructor calls into MainApplication's entry
         * store, so that store has to be reachable by then.
         */
        private static final PreferencesService INSTANCE = new PreferencesService();
    }
}
