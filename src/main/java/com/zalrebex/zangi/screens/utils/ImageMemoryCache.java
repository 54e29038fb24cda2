/*
 * Keeps decoded bitmaps in an LRU cache whose capacity is a share of the VM's maximum heap,
 * counted in kilobytes. getOrCreate stores the instance in a UI-less retained fragment, so a
 * recreated activity gets the same cache back. The LruCache itself is static, so constructing a
 * new instance replaces the map that every instance reads and writes.
 */
package com.zalrebex.zangi.screens.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.utils.Logger;

public class ImageMemoryCache {
    private static final String TAG = "ImageMemoryCache";
    static final int maxCacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
    private int cacheSize;

    private static LruCache<String, Bitmap> memoryCache;

    static {
        int defaultCacheSizeKb = maxCacheSizeKb / 10;
    }

    private ImageMemoryCache(float memCacheSizePercent) {
        init(memCacheSizePercent);
    }

    public static int calculateCacheSize(float memCacheSizePercent) {
        // Example: 0.1 with a 256 MB heap limit gives round(0.1 x 268,435,456 / 1024) = 26,214 KB.
        // Values outside 0.05 to 0.8 throw.
        if (memCacheSizePercent < 0.05f || memCacheSizePercent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        int cacheSize = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        return cacheSize;
    }

    // Keeps the cache alive across configuration changes via a retained, UI-less fragment
    public static CacheFragment getRetainedFragment(FragmentManager fm) {
        CacheFragment cacheFragment = (CacheFragment) fm.findFragmentByTag(TAG);

        if (cacheFragment == null) {
            cacheFragment = new CacheFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(cacheFragment, TAG);
            // commitAllowingStateLoss lets the fragment be added even after the host has saved its
            // state.
            ft.commitAllowingStateLoss();
        }
        return cacheFragment;
    }

    public static int sizeOfBitmap(Bitmap data) {
        // Counts the bytes held by the pixel rows: a 100 x 100 ARGB_8888 bitmap has 400-byte rows,
        // giving 40,000 bytes.
        return data.getRowBytes() * data.getHeight();
    }

    public static ImageMemoryCache getOrCreate(FragmentManager fm, float imageCacheSize) {
        final CacheFragment cacheFragment = getRetainedFragment(fm);

        // A new instance is built only when the retained fragment holds none, so the size argument
        // matters only on that first call.
        ImageMemoryCache imageMemoryCache = (ImageMemoryCache) cacheFragment.getCachedValue();

        if (imageMemoryCache == null) {
            imageMemoryCache = new ImageMemoryCache(imageCacheSize);
            cacheFragment.setCachedValue(imageMemoryCache);
        }

        return imageMemoryCache;
    }

    private void init(float memCacheSizePercent) {
        cacheSize = calculateCacheSize(memCacheSizePercent);

        // The computed capacity is also saved in the config service under IMAGE_CACHE_SIZE.
        NotificationHelper.getInstance().getConfigService().putInt("IMAGE_CACHE_SIZE", cacheSize, false);
        Logger.info(TAG, "Image cache size=" + cacheSize);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size in kilobytes, at least 1 per entry
                int bitmapSize = sizeOfBitmap(bitmap) / 1024;
                // Example: 40,000 bytes count as 39 KB, while a 10 x 10 bitmap of 400 bytes counts
                // as 1 rather than 0.
                return bitmapSize == 0 ? 1 : bitmapSize;
            }
        };
    }

    public void addBitmap(String data, Bitmap b) {
        if (data != null) {
            if (b != null) {
                // An entry already present under the key is kept, not replaced.
                if (memoryCache != null && memoryCache.get(data) == null) {
                    memoryCache.put(data, b);
                    Logger.info(TAG, "!!!!!addBitmapToCache mMemoryCache.size =" + memoryCache.size());
                }
            }
        }
    }



    public void clearAll() {
        if (null != memoryCache) {
            memoryCache.evictAll();
            Logger.info(TAG, "!!!!!Clear Cache, end size=" + memoryCache.size());
        }
    }

    public Bitmap getBitmap(String data) {
        if (null != memoryCache) {
            // A hit also marks the entry as most recently used, moving it to the end of the
            // eviction order.
            Bitmap bitmap = memoryCache.get(data);
            if (null != bitmap) {
                return bitmap;
            }
        }
        return null;
    }

    public void removeFromCache(String key) {
        removeBitmap(key);
    }

    public void removeBitmap(String key) {
        if (memoryCache != null) {
            memoryCache.remove(key);
        }
    }

    public static class CacheFragment extends Fragment {
        private Object cachedValue;

        public Object getCachedValue() {
            return cachedValue;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps cachedValue through activity recreation, which is what
            // lets getOrCreate hand back the same cache.
            setRetainInstance(true);
        }

        public void setCachedValue(Object cachedValue) {
            this.cachedValue = cachedValue;
        }
    }
}
