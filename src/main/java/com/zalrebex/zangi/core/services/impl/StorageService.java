package com.zalrebex.zangi.core.services.impl;

/**
 * The storage the engine callbacks and the background downloader reach: small values kept in the
 * settings, and the folders the downloads go to.
 */
public final class StorageService {
    public static final StorageService instance = new StorageService();

    private StorageService() {
    }

    public static StorageService getInstance() {
        return instance;
    }

    public void putString(String key, String value) {
        PreferencesService.getInstance().setString(key, value);
    }

    public String getThumbBackgroundsDir() {
        return StoragePaths.INSTANCE.getThumbBackgroundsDir();
    }

    public String getTempDir() {
        return StoragePaths.INSTANCE.getTempDir();
    }
}
