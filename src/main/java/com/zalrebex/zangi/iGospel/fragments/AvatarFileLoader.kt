/*
 * Loads a saved avatar bitmap from storage into a shared reference, then always posts
 * AvatarBitmapApplier to the main handler to apply it.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.graphics.Bitmap
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class AvatarFileLoader(
    val view: ChannelInfoFragmentView,
    val path: String,
    val ref: Ref.ObjectRef<Bitmap?>
) : Runnable {
    override fun run() {
        // No separator is added between the storage directory and path.
        val imgPath = StoragePaths.FileStorageHelper.getStorageDir() + path + "/image.png"
        val file = File(imgPath)
        if (file.exists()) {
            try {
                ref.element = FileUtils.readBitmap(imgPath, getAdminLimit(view))
            } catch (e: IOException) {
                // After a failed read, ref keeps its previous value.
                Logger.error(getClassName(view), "setGroupAvatar e = $e")
            }
        }
        MainApplication.getMainHandler().post(AvatarBitmapApplier(this))
    }
}
