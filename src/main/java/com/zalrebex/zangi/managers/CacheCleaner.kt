package com.zalrebex.zangi.managers

import android.content.Context
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File

/**
 * Empties the app's caches when the account is left: the system cache folder and the app's own
 * cache and temp folders.
 */
object CacheCleaner {
    @JvmField
    val instance = this

    fun clearCache(context: Context) {
        clearDir(context.cacheDir)
        clearDir(File(StoragePaths.CACHE_DIR))
        clearDir(File(StoragePaths.TEMP_DIR))
    }

    private fun clearDir(dir: File?) {
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
