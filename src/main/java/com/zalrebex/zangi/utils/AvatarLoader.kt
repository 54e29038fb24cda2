/*
 * Loads avatar bitmaps into ImageViews by checking BitmapCache in memory, then a 20 MB
 * DiskLruCache, and otherwise building the image on a thread pool from a stored avatar file, a
 * contact photo or a letter tile. loadImage and loadAvatar pass a cropping transform to
 * loadImageAsync. loadImageAsync strips the key to lowercase letters, digits and hyphens, serves
 * memory hits on the calling thread, and otherwise shows the default image and queues
 * AvatarLoadTask. The task reads the disk cache, then builds the avatar, applies the transform,
 * stores non-default results in both caches and sets the view in onPostExecute. Memory and disk
 * share the stripped key, and removeBitmap clears both.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import android.widget.ImageView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.ContactHelper
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ZangiEngineUtils
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.screens.utils.LetterTileDrawer
import com.jakewharton.disklrucache.DiskLruCache
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.max

object AvatarLoader {

    /** This object, for callers that ask for the instance. */
    val instance: AvatarLoader
        get() = this
    /**
     * Serializes readFromDisk and putBitmap's check-then-write on diskCache; hasDiskEntry and
     * removeBitmap run without it.
     */
    private val lock = Any()
    /**
     * PNG is lossless, so the quality of 100 passed in writeBitmap has no effect on the output.
     */
    private val compressFormat = Bitmap.CompressFormat.PNG
    private var tag = "EsyLoader"
    /**
     * Matches any string with no digits, and resolveAvatar tests only the first character against
     * it: "+37491" starts with a non-digit, non-letter character and gets no initials, while "5
     * Star" gives "5S".
     */
    var digitsPattern: Pattern = Pattern.compile("[^0-9]*")
        private set

    /**
     * Threads get normal priority and no name or daemon flag.
     */
    private object PriorityThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread {
            val thread = Thread(runnable)
            thread.priority = Thread.NORM_PRIORITY
            return thread
        }
    }

    /**
     * Read from the engine's main context on first use; getDimension returns pixels, truncated
     * here by toInt.
     */
    private val tileSize: Int by lazy {
        ZangiEngine.getInstance().mainContext.resources.getDimension(R.dimen.letter_tile_size).toInt()
    }

    /**
     * AvatarLoadTask runs here instead of AsyncTask's default serial executor, so several avatars
     * can be built at once.
     */
    private val executor = ThreadPoolExecutor(
        10, // We want at least 10 thread in the pool
        max(
            10,
            Runtime.getRuntime().availableProcessors() * 2 - 1
        ), // We want at most max(10, (CPU's * 2) - 1) threads
        500L, TimeUnit.MILLISECONDS, // We want at least 500 milliseconds keep alive time
        LinkedBlockingQueue(), // An infinite linked blocking queue
        PriorityThreadFactory // Default Thread priority: Thread.NORM_PRIORITY
    )

    /**
     * This is a var because init reopens the cache after wiping it. It is opened with app version
     * 1 and one value per entry, so every read and write uses index 0.
     */
    private var diskCache: DiskLruCache

    /**
     * Runs on first access to AvatarLoader and does disk I/O on whichever thread touches it first.
     */
    init {
        val cacheDir = resolveCacheDir()
        // 20 MB disk cache
        diskCache = DiskLruCache.open(cacheDir, 1, 1, 20L * 1024 * 1024)
        // One-time wipe of the disk cache, guarded by a stored flag
        if (shouldClearOldCache()) {
            // The flag is stored as false before the wipe, so later process starts skip the wipe.
            setClearCacheFlag(false)
            clearDiskCache()
            // delete() closes the cache and removes its files, so a new instance is needed before
            // any get or edit.
            diskCache = DiskLruCache.open(cacheDir, 1, 1, 20L * 1024 * 1024)
        }
    }

    /**
     * Parameters are positional and must match the executeOnExecutor call in loadImageAsync:
     * context, view, key, fallback name, isGroup flag, default resource id, transform and
     * callback. The result pairs the bitmap with its view for onPostExecute.
     */
    class AvatarLoadTask : AsyncTask<Any?, Void, Pair<Bitmap?, ImageView>>() {
        override fun doInBackground(vararg params: Any?): Pair<Bitmap?, ImageView> {
            val context = (params[0] as Context)
            val iv = params[1] as ImageView
            val key = params[2] as String
            val fallbackName = (params[3] as String?)
            val isGroup = params[4] as Boolean
            val defaultImage = params[5] as Int
            // The cast is unchecked. A value of the wrong type yields null through the catch
            // instead of failing the task.
            val transform = try {
                params[6] as ((Bitmap) -> Bitmap)?
            } catch (e: Exception) {
                Logger.debug(tag, "exception = ${e.message}")
                null
            }
            val onBitmapReady = try {
                params[7] as ((Bitmap?) -> Void?)?
            } catch (e: Exception) {
                Logger.debug(tag, "exception = ${e.message}")
                null
            }

            // Cleared only when the default resource is used, so the placeholder is never cached
            // under the key and later loads try again.
            var needSave = true

            if (key.length < 40 && hasDiskEntry(key)) {
                val cachedBitmap = readFromDisk(key)
                if (cachedBitmap != null) {
                    // Promoting the disk hit lets the next loadImageAsync return it synchronously.
                    // The cached bitmap was already transformed before it was stored, so the
                    // transform is not applied again.
                    putBitmapInMemory(key, cachedBitmap)
                    onBitmapReady?.invoke(cachedBitmap)
                    Logger.debug("TAG", "getBitmapFromDiskCache")
                    return cachedBitmap to iv
                }
            }

            var resultBitmap: Bitmap? = resolveAvatar(context, key, fallbackName, isGroup)
            if (resultBitmap == null) {
                // defaultImage must be a resource that openRawResource can open. decodeStream
                // returns null if it cannot be decoded, and then nothing is shown by
                // onPostExecute.
                val `is` = context.resources.openRawResource(defaultImage)
                resultBitmap = BitmapFactory.decodeStream(`is`)
                needSave = false
            }

            if (resultBitmap != null) {
                if (transform != null) {
                    // The transformed bitmap is the one stored, which is why disk hits skip the
                    // transform.
                    val transformed = transform(resultBitmap)
                    if (transformed != null) {
                        resultBitmap = transformed
                    }
                }
                if (needSave && key.length < 40) {
                    putBitmap(key, resultBitmap)
                }
            }
            onBitmapReady?.invoke(resultBitmap)
            return resultBitmap to iv
        }

        /**
         * onPostExecute runs on the main thread.
         */
        override fun onPostExecute(result: Pair<Bitmap?, ImageView>) {
            super.onPostExecute(result)
            if (result.first != null) {
                applyBitmap(result.second, result.first, null)
                // Set unconditionally because applyBitmap skips the view when its tag already
                // equals this bitmap's hash.
                result.second.setImageBitmap(result.first)
            }
        }

        /**
         * Tries, in order: the special key prefix, the stored avatar.png under the group or
         * profile directory, contact photos for non-groups, and finally a letter tile built from a
         * name and an id. It returns null when all of these fail and the name is empty, which
         * sends the task to the default image.
         */
        private fun resolveAvatar(context: Context, key: String?, fallbackName: String?, isGroup: Boolean): Bitmap? {
            // Keys with this prefix always get the bundled app icon.
            if (key != null && key.startsWith("0000000009")) {
                return BitmapFactory.decodeResource(context.resources, R.drawable.zangi_icon)
            }
            var avatar: Bitmap? = null
            var name: String? = ""
            var id = -1L
            val dir = if (isGroup) StoragePaths.instance.groupChatDir else StoragePaths.instance.profileImageDir

            avatar = BitmapFactory.decodeFile(dir + key + "/avatar.png", BitmapFactory.Options())
            if (avatar != null) {
                val orientation = FileUtils.getExifOrientation(dir)
                avatar = FileUtils.rotateBitmap(avatar, orientation)
            } else {
                if (isGroup) {
                    val conversation = ZangiEngine.getInstance().getDataManager().getConversation(key)
                    if (conversation?.zangiGroup != null) {
                        // A non-empty fallbackName takes priority over the group's filedName. The
                        // conversation's field id is passed on to createTile.
                        name = if (TextUtils.isEmpty(fallbackName)) conversation.zangiGroup!!.filedName else if (fallbackName != null) fallbackName else name
                        id = conversation.conversationFildId
                    } else {
                        name = fallbackName ?: name
                    }
                } else {
                    // The first lookup uses "+" plus the key. The second removes every occurrence
                    // of getZipCode's string, not just a leading one: with key "37412345678" and
                    // zip "374" it searches "12345678".
                    var tmpId = ContactHelper.findContactIdByNumber(context.contentResolver, "+$key")
                    Logger.info(tag, "Ankap -> $key, " + "id -> " + tmpId)
                    if (tmpId == -1L && key != null) {
                        val zipCode = ZangiEngineUtils.getZipCode()
                        val newPhone = key.replace(zipCode, "")
                        tmpId = ContactHelper.findContactIdByNumber(context.contentResolver, newPhone)
                        Logger.info(tag, "Ankap -> 2 " + key + ", " + "id -> " + tmpId)
                    }
                    // A matching contact's identifire replaces tmpId, falling back to 0 when it is
                    // not numeric. Its ppUriSuffix file is tried first, then the data manager's
                    // contact avatar.
                    var contact = ContactsManagerHelper.findContactByAnyNumber(key)
                    id = 0L
                    if (contact != null) {
                        tmpId = 0L
                        try {
                            tmpId = contact.identifire.toLong()
                        } catch (ignore: Exception) {
                        }
                        if (!TextUtils.isEmpty(contact.ppUriSuffix)) {
                            avatar = BitmapFactory.decodeFile(dir + contact.ppUriSuffix + "/avatar.png", BitmapFactory.Options())
                        }
                        if (avatar == null) {
                            avatar = getContactAvatar(tmpId, tileSize)
                        }
                    }
                    // Runs only when there is no avatar and no fallback name. With no contact, the
                    // key's digits become the tile id; more than 19 digits overflow toLong, and id
                    // stays 0.
                    if (avatar == null && TextUtils.isEmpty(fallbackName)) {
                        if (contact == null && key != null) {
                            var tmp = ""
                            try {
                                tmp = key.replace("[^0-9]*".toRegex(), "")
                            } catch (ignore: Exception) {
                            }
                            if (tmp != "") {
                                try {
                                    id = tmp.toLong()
                                } catch (ignore: Exception) {
                                }
                                val profile = ZangiEngine.getInstance().getProfileManager().getProfile(key)
                                name = if (profile != null) {
                                    (if (TextUtils.isEmpty(profile.firstName)) "" else profile.firstName) + (if (TextUtils.isEmpty(profile.lastName)) "" else " " + profile.lastName)
                                } else {
                                    ""
                                }
                            } else {
                                // A key with no digits at all gets tmpId as its id and an empty
                                // name, so no tile is made and the default image is used.
                                id = tmpId
                                name = ""
                            }
                        } else if (contact != null) {
                            name = contact.getDisplayNameWithoutNumber()
                            id = tmpId
                        } else {
                            id = tmpId
                            name = ""
                        }
                    } else {
                        name = if (fallbackName != null) fallbackName else name
                        id = tmpId
                    }
                }
                // A whitespace-only name trims to empty but still produces a tile with no letters.
                if (avatar == null && name != null && !TextUtils.isEmpty(name)) {
                    var firstLetters = ""
                    name = name.trim()
                    if (name.isNotEmpty()) {
                        val matcher = digitsPattern.matcher(name[0].toString())
                        if (!matcher.matches() || name[0].isLetter()) {
                            // Splitting on single spaces turns "John  Smith" into ["John", "",
                            // "Smith"], giving "J". "John Smith" gives "JS", and "John 2nd" gives
                            // "J" because the second initial must be a letter.
                            val namesArray = name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            firstLetters =
                                if (namesArray.isNotEmpty() && !TextUtils.isEmpty(namesArray[0])) namesArray[0][0].toString() else ""
                            if (namesArray.size > 1 && !TextUtils.isEmpty(namesArray[1]) && namesArray[1][0].isLetter()) {
                                firstLetters += namesArray[1][0]
                            }
                        }
                    }
                    val tileProvider = LetterTileDrawer(context, true)
                    avatar = tileProvider.createTile(firstLetters.uppercase(), id, tileSize)
                }
            }
            return avatar
        }

        /**
         * Looks the contact up by the decimal string of the id.
         */
        private fun getContactAvatar(id: Long, tileSize: Int): Bitmap? {
            val contact = ZangiEngine.getInstance().getDataManager().getContact(id.toString())
            return contact?.getAvatar(tileSize)
        }
    }

    /**
     * Existing entries are never replaced in memory or on disk, so refreshing an avatar needs
     * removeBitmap first. Stripping is idempotent for keys already stripped by loadImageAsync.
     */
    private fun putBitmap(key: String, bitmap: Bitmap) {
        var key = key
        key = key.replace("[^0-9a-z-]*".toRegex(), "")
        if (getFromMemory(key) == null) {
            try {
                BitmapCache.putBitmap(key, bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        synchronized(lock) {
            if (!hasDiskEntry(key)) {
                writeToDisk(key, bitmap)
            }
        }
    }

    /**
     * Uses the key as given, while getFromMemory strips it; the two agree for keys already
     * stripped by loadImageAsync.
     */
    private fun putBitmapInMemory(key: String, bitmap: Bitmap) {
        if (getFromMemory(key) != null) {
            return
        }
        try {
            BitmapCache.putBitmap(key, bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Opens and closes a snapshot just to test presence. Any exception counts as absent.
     */
    private fun hasDiskEntry(key: String): Boolean {
        return try {
            diskCache.get(key)?.use { true } ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns null on a miss, on a decode failure or on an exception, and always closes the
     * snapshot.
     */
    private fun readFromDisk(key: String): Bitmap? {
        var bitmap: Bitmap? = null
        synchronized(lock) {
            var snapshot: DiskLruCache.Snapshot? = null
            try {
                snapshot = diskCache.get(key) ?: return null
                val inputStream = snapshot.getInputStream(0)
                if (inputStream != null) {
                    val `in` = BufferedInputStream(inputStream, 8192)
                    bitmap = BitmapFactory.decodeStream(`in`)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                snapshot?.close()
            }
        }
        return bitmap
    }

    /**
     * Prefers the app context's cache directory and falls back to the StoragePaths cache path.
     */
    private fun resolveCacheDir(): File {
        if (ZangiEngine.getInstance().mainContext != null && ZangiEngine.getInstance().mainContext.cacheDir != null) {
            return ZangiEngine.getInstance().mainContext.cacheDir
        }
        return File(StoragePaths.instance.cacheDir)
    }

    private fun shouldClearOldCache(): Boolean {
        // Defaults to true, so a fresh install also performs the one-time wipe.
        return ZangiEngine.getInstance().settings.getBoolean("is_to_cleare_esy_loader_4.7.2.2", true)
    }

    fun loadImage(context: Context?, imgView: ImageView?, key: String?, fallbackName: String?, isGroup: Boolean, defaultImage: Int, onBitmapReady: ((Bitmap?) -> Void?)? = null) {
        // Every avatar loaded this way is cropped by ZangiUtils.getCroppedBitmap before caching.
        loadImageAsync(context, imgView, key, fallbackName, isGroup, defaultImage, { bitmap -> ZangiUtils.getCroppedBitmap(bitmap) }, onBitmapReady)
    }

    /**
     * edit returns null while another edit on the same key is open, and this write is then
     * dropped. Any failure aborts the editor and is swallowed.
     */
    private fun writeToDisk(key: String, bitmap: Bitmap) {
        var key = key
        var editor: DiskLruCache.Editor? = null
        try {
            key = key.replace("[^0-9a-z-]*".toRegex(), "")
            editor = diskCache.edit(key) ?: return
            val wasSuccessful = writeBitmap(bitmap, editor)
            if (wasSuccessful) {
                diskCache.flush()
                editor.commit()
            } else {
                editor.abort()
            }
        } catch (e: Exception) {
            try {
                editor?.abort()
            } catch (ignore: Exception) {
            }
        }

    }

    /**
     * The view's tag holds the hash of the last resource id or bitmap applied, and a repeat is
     * skipped; any tag the caller set is overwritten.
     */
    private fun applyBitmap(view: ImageView?, bitmap: Bitmap?, res: Int?) {
        if (bitmap == null) {
            if (res != null && view?.tag != res.hashCode()) {
                view?.tag = res.hashCode()
                view?.setImageResource(res)
            }
        } else {
            if (view?.tag != bitmap.hashCode()) {
                view?.tag = bitmap.hashCode()
                view?.setImageBitmap(bitmap)
            }
        }
    }

    private fun setClearCacheFlag(value: Boolean) {
        ZangiEngine.getInstance().settings.putBoolean("is_to_cleare_esy_loader_4.7.2.2", value, true)
    }

    private fun writeBitmap(bitmap: Bitmap, editor: DiskLruCache.Editor): Boolean {
        // use closes the stream before the return value reaches writeToDisk, so the data is
        // flushed before commit.
        BufferedOutputStream(editor.newOutputStream(0), 8192).use { out ->
            return bitmap.compress(compressFormat, 100, out)
        }
    }

    /**
     * diskCache is not reopened here; only init reopens it after its own call.
     */
    fun clearDiskCache() {
        diskCache.delete()
    }

    /**
     * Any exception from the cache is reported as a miss.
     */
    fun getFromMemory(key: String): Bitmap? {
        return try {
            var key = key
            key = key.replace("[^0-9a-z-]*".toRegex(), "")
            BitmapCache.getBitmap(key)
        } catch (e: Exception) {
            null
        }
    }

    fun loadAvatar(context: Context?, imgView: ImageView?, key: String?, fallbackName: String?, isGroup: Boolean, defaultImage: Int, onBitmapReady: ((Bitmap?) -> Void?)?) =
            loadImage(context, imgView, key, fallbackName, isGroup, defaultImage, onBitmapReady)

    fun invalidateAvatar(key: String?) = removeBitmap(key)

    /**
     * A null key is ignored. Both caches are cleared under the stripped key, so the next load
     * rebuilds the avatar.
     */
    fun removeBitmap(key: String?) {
        if (key == null) {
            return
        }
        try {
            BitmapCache.removeBitmap(key.replace("[^0-9a-z-]*".toRegex(), ""))
            diskCache.remove(key.replace("[^0-9a-z-]*".toRegex(), ""))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A null imgView does nothing, not even the callback. When the key is empty or strips to
     * nothing, the callback gets null and the default resource is shown synchronously.
     */
    fun loadImageAsync(context: Context?, imgView: ImageView?, key: String?, fallbackName: String?, isGroup: Boolean, defaultImage: Int, transform: ((Bitmap) -> Bitmap)?, onBitmapReady: ((Bitmap?) -> Void?)?) {
        imgView?.let {
            try {
                if (key == null || key.isEmpty()) {
                    onBitmapReady?.invoke(null)
                    applyBitmap(it, null, defaultImage)
                    return
                }
                // Uppercase letters and symbols are dropped: "+374 91-00" becomes "37491-00", and
                // "ABc" becomes "c".
                val newKey = key.replace("[^0-9a-z-]*".toRegex(), "")
                if (newKey.isNotEmpty()) {
                    var bmp: Bitmap? = null
                    if (newKey.length < 40) {
                        bmp = getFromMemory(newKey)
                    }
                    if (bmp != null) {
                        applyBitmap(it, bmp, defaultImage)
                        onBitmapReady?.invoke(bmp)
                    } else {
                        // The default image is set directly, leaving the tag unchanged; the real
                        // bitmap arrives later in onPostExecute.
                        it.setImageResource(defaultImage)
                        val avatarLoadTask = AvatarLoadTask()
                        avatarLoadTask.executeOnExecutor(executor, context, it, newKey, fallbackName, isGroup, defaultImage, transform, onBitmapReady)
                    }
                } else {
                    onBitmapReady?.invoke(null)
                    applyBitmap(it, null, defaultImage)
                }


            } catch (e: Exception) {
                // Any failure while starting a load ends like an empty key: the callback gets null
                // and the default image is shown.
                onBitmapReady?.invoke(null)
                applyBitmap(it, null, defaultImage)
            }

        }
    }
}
