/*
 * Turns the first web link in a message text into a preview. A LinkDetector fetches the page
 * metadata, pickImageUrl chooses an image address, and a ThumbnailLoader on the single
 * MessageThread worker downloads, scales and writes that image as a JPEG under linkImageDir.
 * buildPreview starts the flow. LinkPreviewCallback, or an inline listener in the second overload,
 * takes the metadata and queues the download. Results reach callers as an AvatarLoadRequest whose
 * inProgress flag the loader clears. Storable requests stay in items so reloadAll can repeat them,
 * and cache is read under lock to queue a ThumbnailSaver.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.URLSpan
import android.text.util.Linkify
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.utils.link.LinkDetectListener
import com.zalrebex.zangi.utils.link.LinkDetector
import com.zalrebex.zangi.utils.link.LinkMetadata
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

object LinkPreviewManager {

    /**
     * Sentinel that pickImageUrl and normalizeLink return instead of null; callers compare against
     * it with ==, which compares string content.
     */
    private val noneValue = "NONE"
    private var detector: LinkDetector? = LinkDetector()
    private val worker = MessageThread("UrlDetectItem")
    /**
     * Requests kept when buildPreview gets storable = true; reloadAll replays them and clear
     * empties the list. They are read and written without lock.
     */
    private val items: ArrayList<AvatarLoadRequest> = ArrayList()
    /**
     * Keyed by AvatarLoadRequest.name, which is the link address. It is read only inside
     * synchronized(lock), and a hit queues a ThumbnailSaver with the cached label and callback.
     */
    private val cache: HashMap<String?, AvatarLoadRequest> = HashMap()
    private val lock = Any()

    /**
     * Marks runs of 9 to 20 digits, with or without a leading "+", as "tel:" links, so
     * buildPreview can tell them apart from web links.
     */
    private var phonePattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
    /**
     * Because of the ^ and $ anchors without MULTILINE, this matches only when the whole text is
     * one address.
     */
    private var emailPattern = Pattern.compile(
        "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
        Pattern.CASE_INSENSITIVE
    )

    private fun pickImageUrl(data: LinkMetadata?): String? {
        if (data != null && data.imageUrls != null && data.imageUrls.size != 0) {
            val imageUrls = data.imageUrls
            val test = imageUrls[0]
            if (test.endsWith(".webp") || test.endsWith(".jp2") || test.endsWith(".jxr") || test.endsWith(
                    ".pjpg"
                )
            ) {
                imageUrls.removeAt(0)
                return pickImageUrl(data)
            }
            return if (test.startsWith("http://") || test.startsWith("https://")) test else data.baseUrl + test
        }
        return noneValue
    }

    private fun normalizeLink(data: LinkMetadata?, link: String?): String? {
        if (data == null || link == null) return noneValue
        var simpleUrl = link
        if (link.startsWith("https://")) {
            var tmp = link.replace("https://", "")
            if (tmp.startsWith("www.")) tmp = tmp.replace("www.", "")
            val arg = tmp.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            simpleUrl = if (arg.size == 1) data.host + "/" + arg[0] else data.host + "/" + arg[1]
        } else if (link.startsWith("http://")) {
            var tmp = link.replace("http://", "")
            if (tmp.startsWith("www.")) tmp = tmp.replace("www.", "")
            val arg = tmp.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            simpleUrl = if (arg.size == 1) data.host + "/" + arg[0] else data.host + "/" + arg[1]
        } else if (link.startsWith("www.")) {
            val tmp = link.replace("www.", "")
            val arg = tmp.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            simpleUrl = if (arg.size == 1) data.host + "/" + arg[0] else data.host + "/" + arg[1]
        }
        return simpleUrl
    }



    /**
     * Only spans[0] is considered. If it is a web link, a request is built and detection starts.
     * Otherwise the callback runs at once with a fresh request, which is removable only when that
     * span is a tel: or mailto: link.
     */
    fun buildPreview(
        context: Context?,
        text: String,
        label: String?,
        storable: Boolean,
        callback: ((AvatarLoadRequest?) -> Unit)? = null,
    ) {
        val spannable = SpannableString(text)
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
        Linkify.addLinks(spannable, phonePattern, "tel:")
        Linkify.addLinks(spannable, emailPattern, "mailto:")
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        if (spans.isNotEmpty() && !spans[0].url.startsWith("tel:") && !spans[0].url.startsWith(
                "mailto:"
            )
        ) {
            val url = spans[0].url
            val item = AvatarLoadRequest()
            item.removable = true
            // Set before detection so the request reads as loading until ThumbnailLoader clears it
            // after the download.
            item.inProgress.set(true)
            item.name = url
            item.label = label
            item.callback = callback
            // Added before detection runs, so reloadAll can replay the request even if this
            // attempt fails.
            if (storable) items.add(item)
            item.tag = spans
            requestDetails(context, url, label, storable, item, callback)
        } else {
            val item = AvatarLoadRequest()
            if (spans.isNotEmpty()) {
                item.removable = spans[0].url.startsWith("tel:")
                if (!item.removable) item.removable = spans[0].url.startsWith("mailto:")
            } else {
                item.removable = false
            }
            callback?.invoke(item)
        }
    }


    /**
     * The preview of a message bubble: the first web link of text is read by the detector, and
     * onPos gets its title, description, address and first image, saved as
     * linkImageDir/<label>.jpg (isNull when it could not be read). Text without a web link
     * reports nothing.
     */
    fun buildPreview(context: Context?, text: String, label: String?, storable: Boolean, callback: com.leocardz.link.preview.library.LinkPreviewCallback) {
        val spannable = SpannableString(text)
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        // In this case it returns without calling onPre or onPos, so the caller gets no callback
        // at all.
        if (spans.isEmpty() || context == null) return
        callback.onPre()
        detector!!.detect(object : LinkDetectListener {
            override fun onLinkDetected(data: LinkMetadata?, error: Boolean) {
                val content = com.leocardz.link.preview.library.SourceContent()
                content.title = data?.title ?: ""
                content.description = data?.description ?: ""
                content.url = data?.url ?: ""
                val image = pickImageUrl(data)
                // With no image, or no label to name the file, the preview is reported at once
                // without a download.
                if (image == noneValue || label == null) {
                    callback.onPos(content, error)
                    return
                }
                // A bubble reads its image from a file, so the page's image is saved as linkImageDir/<label>.jpg first.
                postTask(WeakReference(context), image, normalizeLink(data, image), label, AvatarLoadRequest(), false, false) {
                    val file = File(StoragePaths.instance.linkImageDir, "$label.jpg")
                    // Runs after the loader finishes, including a failed download. content.image
                    // is set only when the JPEG exists, and onPos is moved to the main thread
                    // because the loader runs on the worker.
                    MainApplication.getMainHandler().post { if (file.exists()) content.image = file.path; callback.onPos(content, error) }
                }
            }
        }, spans[0].url)
    }

    /**
     * Lets other code queue work on the same single thread, so it runs in order with the thumbnail
     * downloads.
     */
    fun getWorker(): MessageThread = worker

    fun clear() {
        items.clear()
        cache.clear()
    }

    /**
     * Each stored request is replayed with the application context and storable = true, reusing
     * the same AvatarLoadRequest and callback.
     */
    fun reloadAll() {
        for (item in items) {
            requestDetails(
                MainApplication.getContext(),
                item.name,
                item.label,
                true,
                item,
                item.callback
            )
        }
    }

    fun getItem(name: String?): AvatarLoadRequest? {
        return null
    }

    /**
     * A null url or context returns here without invoking callback, so the request's inProgress
     * flag stays set.
     */
    private fun requestDetails(
        context: Context?,
        url: String?,
        label: String?,
        storable: Boolean,
        item: AvatarLoadRequest,
        callback: ((AvatarLoadRequest?) -> Unit)?,
    ) {
        if (url == null) return
        if (context == null) return
        detector!!.detect(LinkPreviewCallback(item, context, label, storable, callback), url)
    }

    /**
     * The worker is one looper thread, so downloads run one at a time in the order they are
     * posted.
     */
    private fun postTask(
        context: WeakReference<Context>?,
        url: String?,
        simpleUrl: String?,
        label: String?,
        item: AvatarLoadRequest,
        storable: Boolean,
        secondTry: Boolean,
        callback: ((AvatarLoadRequest?) -> Unit)?,
    ) {
        worker.post(
            ThumbnailLoader(
                context,
                url,
                simpleUrl,
                label,
                item,
                storable,
                secondTry,
                callback
            )
        )
    }

    /**
     * Downloads url, scales the bitmap, writes it as fileName.jpg and then reports through item
     * and callback. If anything throws and fallbackUrl is set, it queues one more loader for
     * fallbackUrl.
     */
    private class ThumbnailLoader(
        private val contextRef: WeakReference<Context>?,
        private val url: String?,
        private val fallbackUrl: String?,
        private val fileName: String?,
        private val item: AvatarLoadRequest,
        private val storeInList: Boolean,
        private val useLargeThumb: Boolean,
        private val callback: ((AvatarLoadRequest?) -> Unit)?,
    ) : Runnable {
        override fun run() {
            url ?: return
            var bitmap: Bitmap? = null
            var error = false
            var conn: HttpURLConnection? = null
            var stream: InputStream? = null
            try {
                // Unless item.failed is set, "maxresdefault.jpg" in the address is replaced with
                // "default.jpg".
                val url1 = if (!item.failed) {
                    url.replace("maxresdefault.jpg", "default.jpg")
                } else {
                    url
                }
                val url2 = URL(url1)
                var uc1 = url2.openConnection() as HttpURLConnection
                conn = uc1
                val responseCode = uc1.responseCode
                // Only one redirect hop is followed by hand: the Location target is opened and the
                // first response's Set-Cookie value is sent back as Cookie. HttpURLConnection does
                // not follow redirects that change protocol on its own.
                if (responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    val newUrl = uc1.getHeaderField("Location")
                    val cookies = uc1.getHeaderField("Set-Cookie")
                    val urlNext = URL(newUrl)
                    uc1.disconnect()
                    uc1 = urlNext.openConnection() as HttpURLConnection;
                    conn = uc1
                    uc1.setRequestProperty("Cookie", cookies);
                    uc1.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                    uc1.addRequestProperty("User-Agent", "Mozilla");
                    uc1.addRequestProperty("Referer", "google.com");
                }
                val inputStream = uc1.inputStream
                stream = inputStream
                // decodeStream returns null for data it cannot decode; the bitmap!! below then
                // throws, and that counts as an error.
                bitmap = BitmapFactory.decodeStream(inputStream)
                var backgroundColor: Int
                var size: Int
                // A collected context throws here, which routes into the error and retry path.
                val context = contextRef?.get() ?: throw NullPointerException()
                backgroundColor = ResourcesCompat.getColor(
                    context.getResources(),
                    R.color.link_image_background_color_when_transparent,
                    null
                )
                // Large images, or items flagged loaded, are fitted into a box as wide as 75% of
                // the smaller screen side plus 4dp, with height width/16*11. For 1080 px plus 12
                // px that gives 822 wide and 822/16*11 = 561 high, using integer division. Smaller
                // images get a square of simple_link_thumb_size.
                if (bitmap!!.width > 400 || bitmap.height > 400 || item.loaded) {
                    val screenSize = UiHelper.getScreenSize()
                    size = Math.min(
                        screenSize[0],
                        screenSize[1]
                    ) * 75 / 100 + UiHelper.dpToPxInt(4)
                    bitmap = FileUtils.scaleToFit(
                        bitmap,
                        size,
                        size / 16 * 11,
                        backgroundColor,
                        0,
                        true
                    )
                } else {
                    size =
                        MainApplication.getContext().getResources().getDimensionPixelOffset(
                            R.dimen.simple_link_thumb_size
                        )
                    bitmap = FileUtils.scaleToFit(
                        bitmap,
                        size,
                        size,
                        backgroundColor,
                        size,
                        false
                    )
                }
                // A write failure is swallowed, so the download still counts as a success and
                // item.bitmap is still set.
                if (fileName != null) {
                    try {
                        val dir = StoragePaths.instance.linkImageDir
                        val folder = File(dir)
                        if (!folder.exists()) {
                            folder.mkdirs()
                        }
                        val file = File(folder, fileName + ".jpg")
                        FileOutputStream(file).use { out ->
                            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                            out.flush()
                        }
                    } catch (e1: Exception) {
                    }
                }
                inputStream.close()
            } catch (e2: Exception) {
                error = true
            } finally {
                try {
                    stream?.close()
                } catch (e3: Exception) {
                }
                conn?.disconnect()
            }
            // retry with the simplified link when the image could not be loaded
            if (error && fallbackUrl != null) {
                // The retry is given a null fallback, so there is at most one retry, and only its
                // final run invokes callback.
                postTask(
                    contextRef,
                    fallbackUrl,
                    null,
                    fileName,
                    item,
                    storeInList,
                    useLargeThumb,
                    callback
                )
                return
            }
            // When loading fails with no fallback, bitmap is null, or still unscaled if the
            // failure came after decoding.
            item.bitmap = bitmap
            item.inProgress.set(false)
            synchronized(lock) {
                val req = cache[item.name]
                if (req != null) worker.post(
                    ThumbnailSaver(
                        item,
                        req!!.label,
                        req!!.callback
                    )
                )
            }
            // Invoked on the worker thread, not the main thread.
            callback?.invoke(item)
        }
    }


    /**
     * Writes item.bitmap as fileName.jpg under linkImageDir. When either is missing, or the write
     * throws, it still invokes callback.
     */
    private class ThumbnailSaver(
        private val item: AvatarLoadRequest,
        private val fileName: String?,
        private val callback: ((AvatarLoadRequest?) -> Unit)?,
    ) : Runnable {
        override fun run() {
            if (fileName != null && item.bitmap != null) {
                try {
                    var dir = StoragePaths.instance.linkImageDir
                    val file = File(dir)
                    if (!file.exists()) file.mkdirs()
                    val destFile = File(file, fileName + ".jpg")
                    FileOutputStream(destFile).use { out ->
                        item.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                        out.flush()
                    }
                } catch (e: Exception) {
                }
            }
            callback?.invoke(item)
            getItem(item.name)
        }
    }

    /**
     * Copies the metadata into item and starts the image download. An address containing "watch"
     * sets loaded, which forces the large scaling. One containing "youtube.com" sets failed, which
     * keeps the image address from being rewritten.
     */
    private class LinkPreviewCallback(
        private val item: AvatarLoadRequest,
        private val context: Context,
        private val label: String?,
        private val storable: Boolean,
        private val callback: ((AvatarLoadRequest?) -> Unit)?,
    ) : LinkDetectListener {

        override fun onLinkDetected(data: LinkMetadata?, error: Boolean) {
            item.title =  data?.title
            item.description =  data?.description
            item.text = data?.text
            if (!TextUtils.isEmpty(data?.url) && data?.url!!.contains("watch")) item.loaded = true
            if (!TextUtils.isEmpty(data?.url) && data?.url!!.contains("youtube.com")) item.failed = true
            val url = pickImageUrl(data)
            if (url != noneValue) {
                val simpleUrl = normalizeLink(data, url)
                postTask(
                    WeakReference(context),
                    url,
                    simpleUrl,
                    label,
                    item,
                    storable,
                    item.loaded,
                    callback
                )
            } else {
                // Marks a request that has no image. The callback runs straight away and no
                // download is queued.
                item.key = noneValue
                synchronized(lock) {
                    val req = cache[item.name]
                    if (req != null) worker.post(
                        ThumbnailSaver(
                            item,
                            req.label,
                            req.callback
                        )
                    )
                }
                callback?.invoke(item)
            }
        }

    }
}
