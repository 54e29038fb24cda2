package com.zalrebex.zangi.core.giphy

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.core.model.sms.Giphy
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches GIF files into the app's GIF folder.
 */
object GiphyApi {

    interface GiphyDownloadListener {
        fun onFileReady(file: File, width: Int, height: Int)
        fun onError(message: String)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Makes the GIF of id available as a local file and reports it with its pixel size on the main
     * thread. A url that is a local file is used as it is; otherwise it is downloaded to the
     * GIF folder (once).
     */
    fun download(id: String?, url: String?, listener: GiphyDownloadListener) {
        if (id.isNullOrEmpty() || url.isNullOrEmpty()) {
            listener.onError("no gif to download")
            return
        }
        Thread {
            try {
                val local = File(url)
                val file = if (local.exists()) local else {
                    val target = File(Giphy.gifPath(id))
                    if (!target.exists() || target.length() == 0L) fetch(url, target)
                    target
                }
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(file.absolutePath, options)
                mainHandler.post { listener.onFileReady(file, options.outWidth.coerceAtLeast(0), options.outHeight.coerceAtLeast(0)) }
            } catch (e: Exception) {
                mainHandler.post { listener.onError(e.message ?: e.toString()) }
            }
        }.start()
    }

    private fun fetch(url: String, target: File) {
        // a received GIF message names its GIF by id; the GIF service tells its file's url
        val connection = URL(if (url.contains("://")) url else GiphyPresenterImpl.gifUrl(url)).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("gif download failed: HTTP " + connection.responseCode)
            }
            target.parentFile?.mkdirs()
            val tmp = File(target.absolutePath + ".part")
            connection.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (!tmp.renameTo(target)) throw IllegalStateException("cannot store gif " + target)
        } finally {
            connection.disconnect()
        }
    }
}
