package com.zalrebex.zangi.interfaces;

import android.graphics.Bitmap;

import kotlin.Triple;

/**
 * Gets a downloaded avatar: the bitmap, its small round form and its key.
 */
public interface AvatarLoadCallback {

    void onAvatarLoaded(Triple<Bitmap, Bitmap, String> bitmaps);
}
