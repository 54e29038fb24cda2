/*
 * Starts the camera so it writes a PNG into a given directory, and keeps that file's absolute path
 * in companion state. A result handler can read the path back through getCapturedImagePath or
 * capturedImagePath. Because the path is static, each launch overwrites it for every instance. The
 * companion also starts a square crop of an image into one fixed file under the temp directory.
 */
package com.zalrebex.zangi.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.FileUtils
import com.soundcloud.android.crop.Crop
import java.io.File

class ImageCaptureHelper constructor(activity: Activity) {
    private var activity: Activity? = null

    companion object CropHelper {
        private var lastCapturedPath: String? = null

        fun getCapturedImagePath(): String? {
            return lastCapturedPath
        }

        val capturedImagePath: String?
            @JvmName("capturedImagePathValue")
            get() = lastCapturedPath

        private fun getCropDirectory(): File {
            val tempDir = File(StoragePaths.instance.tempDirCopy)
            if(!tempDir.exists()) {
                tempDir.mkdirs()
            }
            // Only the temp directory is created. "cropped" is the output file path, with no
            // extension, so each crop overwrites the previous result.
            val cropped = File(tempDir.path + "/cropped")
            return cropped
        }

        fun cropImage(source: Uri, requestCode: Int, activity: Activity) {
            var crop = Crop.of(source, Uri.fromFile(getCropDirectory()))
            crop.asSquare()
            crop.start(activity, requestCode)
        }
    }

    init {
        val owner: Activity = activity
        this.activity = owner
    }

    private fun launchImageCapture(requestCode: Int, path: String, name: String) {
        // With no SD card this returns without launching, and lastCapturedPath keeps its old
        // value.
        if (!FileUtils.isSdCardAvailable()) return

        val contentUrl: Uri;
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val capturedFile = File(file.path + "/" + name + ".png")
        // The path is recorded before launch, so it is set even when the user cancels the camera.
        lastCapturedPath = capturedFile.absolutePath
        if (android.os.Build.VERSION.SDK_INT <= 23) {
            contentUrl = Uri.fromFile(capturedFile)
        } else {
            contentUrl = FileProvider.getUriForFile(MainApplication.getAppContext(), "com.zalrebex.elloapp.provider", capturedFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUrl)
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        intent.putExtra("return-data", true)
        if (activity != null) {
            activity!!.startActivityForResult(intent, requestCode)
        }
    }

    fun captureImage(requestCode: Int, path: String, name: String) {
        launchImageCapture(requestCode, path, name)
    }
}
