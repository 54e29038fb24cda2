/*
 * Draws a contact or group avatar as a single bitmap inside a custom View, and loads that bitmap
 * off the main thread. When the view calls loadAvatar, it first checks the in-memory BitmapCache;
 * on a miss it fills a WorkerItem and posts an AvatarLoadTask to one queue thread shared by every
 * instance. The task resolves the key to a contact and tries the circular PNG kept on disk, then
 * loadAvatarBitmap's chain of profile images, downloads, initials tiles and default drawables. It
 * stores the result in BitmapCache and posts it to the main thread for setBitmapToView. Each new
 * load cancels the view's previous task, so a result from an older request is dropped.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.interfaces.AvatarProvider
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.managers.DrawableCache
import com.zalrebex.zangi.screens.groupcall.AvatarAndNameImage
import com.zalrebex.zangi.screens.utils.LetterTileDrawer
import com.zalrebex.zangi.utils.MessageThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

/**
 * Holds one bitmap and paints it unscaled, so the drawn size comes from
 * AvatarManager.getAvatarSize for avatarSizeType when the loader supplies it, not from the view's
 * measured size.
 */
open class AvatarImageView(context: Context) : View(context) {

    /**
     * Used by onDraw; both loadAvatar overloads switch antialiasing on for it before loading.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Picks the pixel size through AvatarManager and is part of the BitmapCache key, so set it
     * before calling loadAvatar.
     */
    var avatarSizeType: AvatarSizeType = AvatarSizeType.SMALL
    /**
     * When true, loads check BitmapCache first, and the task writes results to BitmapCache and,
     * through applyRoundingAndScale, to disk.
     */
    var isCache = true
    /**
     * Read at both attach and detach, so set it before the view is attached for the observer to be
     * added and removed as a pair.
     */
    var isObservers: Boolean = false
    var imageDrawable: Drawable? = null
        private set
    var imageResource: Int = 0
        private set
    /**
     * Skips both the assignment and the redraw when the new value's hashCode equals the current
     * one's; null against null counts as equal, so clearing an empty view does nothing.
     */
    var bitmap: Bitmap? = null
        set(value) {
            if (field?.hashCode() != value?.hashCode()) {
                field = value
                invalidate()
            }
        }

    /**
     * Decoded from defaultImageResId on the first null result and reused afterwards; a later
     * change of defaultImageResId does not re-decode it.
     */
    private var defaultBitmap: Bitmap? = null

    /**
     * The load in flight for this view; each loadAvatar call cancels it before replacing it.
     */
    var task: AvatarHelper.AvatarLoadTask? = null

    /**
     * When set, a null result passed to setBitmapToView shows this resource instead of clearing
     * the view.
     */
    var defaultImageResId: Int? = null

    /**
     * Remembered from the last loadAvatar(key, ...) call, together with key, so observer
     * notifications can repeat that load.
     */
    private var isGroup: Boolean = false
    private var key: String? = null
    private var extId: Long? = null

    var gravity: Int = 0

    /**
     * Any of the three notifications re-runs loadAvatar with the remembered key and group flag.
     * The fileKey is not remembered, so the repeat passes null, and a null key returns right after
     * the state is saved.
     */
    fun addObservers() {
        NotificationCenter.addObserverForIds(this, {
            loadAvatar(key, isGroup)
        }, NotificationCenter.NotificationId.CONTACT_LIST_CHANGED,
                NotificationCenter.NotificationId.PROFILE_CHANGED,
                NotificationCenter.NotificationId.GROUP_AVATAR_CHANGED)
    }

    /**
     * Observers are added on each attach and removed on detach, so a detached view gets no reload
     * callbacks.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isObservers) {
            addObservers()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isObservers) {
            NotificationCenter.removeObserver(this)
        }
    }

    /**
     * A 120-pixel square view with a 100-pixel bitmap under Gravity.CENTER draws it at (10, 10). A
     * bitmap larger than the view gets negative offsets and is clipped, and any other gravity pins
     * it to the top-left corner.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The filter clears and then sets the antialias flag, so every paint used on this canvas
        // ends with antialiasing on.
        canvas?.drawFilter = PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG)
        bitmap?.let {
            if (gravity == Gravity.CENTER) {
                val x = (width - it.width) / 2
                val y = (height - it.height) / 2
                canvas?.drawBitmap(it, x.toFloat(), y.toFloat(), paint)
            } else {
                canvas?.drawBitmap(it, 0f, 0f, paint)
            }
        }
    }

    /**
     * Receives every loader result on the main thread. Without defaultImageResId the given bitmap,
     * even null, goes straight to the property; with it, null is replaced by the lazily decoded
     * default.
     */
    open fun setBitmapToView(bitmap: Bitmap?) {
        defaultImageResId?.let {
            if (bitmap == null) {
                if (defaultBitmap == null) {
                    defaultBitmap = BitmapFactory.decodeResource(resources, it)
                }
                this.bitmap = defaultBitmap
                return
            } else {
                this.bitmap = bitmap
            }
        } ?: run {
            this.bitmap = bitmap
        }
    }

    /**
     * Keeps the drawable in imageDrawable and derives the bitmap from it: a BitmapDrawable's own
     * bitmap is used directly, and any other drawable is rasterized once at its intrinsic size
     * into a new ARGB_8888 bitmap.
     */
    fun setImageDrawable(drawable: Drawable?) {
        imageDrawable = drawable
        if (drawable == null) {
            bitmap = null
        } else {
            if (drawable is BitmapDrawable) {
                bitmap = drawable.bitmap
            } else {
                // Only this snapshot is drawn, so later state, level or animation changes of the
                // drawable do not show.
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap!!)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }
    }

    /**
     * Same conversion as setImageDrawable, starting from a resource id, where 0 clears the bitmap;
     * imageResource records the id while imageDrawable is left unchanged.
     */
    fun setImageResource(resId: Int) {
        imageResource = resId
        if (resId == 0) {
            bitmap = null
        } else {
            var drawable = ContextCompat.getDrawable(context, resId)!!
            // Below API 21 the drawable is wrapped and mutated, so changes to it do not reach
            // other users of the same resource's shared state.
            if (Build.VERSION.SDK_INT < 21)
                drawable = DrawableCompat.wrap(drawable).mutate()

            if (drawable is BitmapDrawable) {
                bitmap = drawable.bitmap
            } else {
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap!!)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }
    }

    /**
     * Loads by phone number only; the worker item carries no group flag, identifier2 or fileKey,
     * so the task runs its non-group path.
     */
    fun loadAvatar(phoneNumber: String?) {
        paint.isAntiAlias = true
        extId = extId

        // Cancelling first stops an earlier request's result from reaching this view after the new
        // one is made.
        task?.cancel()

        if (isCache) {
            val bitmap = BitmapCache.getBitmap(extId.toString() + AvatarManager.getAvatarSize(avatarSizeType))
            if (bitmap != null) {
                setBitmapToView(bitmap)
                return
            }
        }

        val workerItem = AvatarHelper.WorkerItem()
        workerItem.phoneNumber = phoneNumber
        workerItem.context = WeakReference(context)
        workerItem.view = WeakReference(this)
        workerItem.sizeType = avatarSizeType
        workerItem.cacheEnabled = isCache
        task = AvatarHelper.AvatarLoadTask(workerItem)
        queue.post(task!!)
    }

    /**
     * key and isGroup are stored before the null check, so observer reloads always repeat the
     * latest request, even a null one.
     */
    fun loadAvatar(key: String?, isGroup: Boolean = false, fileKey: String? = null) {
        paint.isAntiAlias = true
        this.key = key
        this.isGroup = isGroup
        key ?: return
        task?.cancel()

        if (isCache) {
            // The cache key is the resolved contact's identifire plus the pixel size, the same
            // form AvatarLoadTask stores. A raw key for a known contact therefore finds the entry
            // written under that contact's identifire.
            val contact = ContactUtils.findContact(key, null)
            val myKey = if (contact != null) contact.identifire else key
            val bitmap = BitmapCache.getBitmap(myKey + AvatarManager.getAvatarSize(avatarSizeType))
            if (bitmap != null) {
                setBitmapToView(bitmap)
                return
            }
        }

        val workerItem = AvatarHelper.WorkerItem()
        workerItem.identifier2 = key
        workerItem.isGroup = isGroup
        workerItem.context = WeakReference(context)
        workerItem.view = WeakReference(this)
        workerItem.sizeType = avatarSizeType
        workerItem.cacheEnabled = isCache
        workerItem.fileKey = fileKey
        // Runs on the shared queue thread; the view keeps the task so the next loadAvatar can
        // cancel it.
        task = AvatarHelper.AvatarLoadTask(workerItem)
        queue.post(task!!)
    }

    /**
     * Registers itself with ZangiEngine as an AvatarProvider on first access. It holds the shared
     * queue, the disk-path helpers, the bitmap shaping and the whole loading chain that all
     * instances use.
     */
    companion object AvatarHelper : AvatarProvider {

        init {
            val engine = ZangiEngine.getInstance()
            engine.addAvatarProvider(this)
            // Removes the stored contact avatars once, while the flag is still set
            if (readCleanupFlag()) {
                FileUtils.deleteDirectory(File(StoragePaths.instance.profileImageDir + "Contacts"))
                writeCleanupFlag(false)
            }
        }

        /**
         * Built from a const declared at the end of the object; const values are inlined at
         * compile time, so the order of declaration does not matter. The pattern matches any run
         * of non-digits, including an empty one.
         */
        var patternsForNumbers: Pattern = Pattern.compile(regexWOAlphabet)

        /**
         * A single queue thread for every AvatarImageView, so loads run one after another.
         */
        val queue: MessageThread = MessageThread("AvatarImageView")

        /**
         * The getter is renamed for the JVM so it does not clash with the explicit
         * getMessageThread() below; both return the same queue.
         */
        @get:JvmName("messageThreadValue")
        val messageThread: MessageThread
            get() = queue

        fun getMessageThread(): MessageThread = queue
    
        /**
         * For key "k" this gives profileImageDir + "Contacts/k/" + the size-specific name +
         * ".png". saveAvatarToFile writes to the same place, and the cleanup in init deletes the
         * whole Contacts directory.
         */
        fun getAvatarPath(key: String, sizeType: AvatarSizeType): String {
            return StoragePaths.instance.profileImageDir + "Contacts/" + key + "/" + AvatarManager.getAvatarExtansionName(sizeType) + ".png"
        }
    
        /**
         * Writes a square, circular PNG at the getAvatarPath location and returns that circular
         * bitmap. With a null key, or if writing throws IOException, it still returns the scaled
         * circle but writes no file; a null bitmap returns null.
         */
        private fun saveAvatarToFile(key: String?, bitmap: Bitmap?, sizeType: AvatarSizeType): Bitmap? {
            bitmap?.let {
                key?.let {
                    val imgPath = File(StoragePaths.instance.profileImageDir + "Contacts/" + key)
                    if (!imgPath.exists()) {
                        imgPath.mkdirs()
                    }
                    var contactFile: File
                    var fOut: FileOutputStream? = null
                    try {
                        contactFile = File(imgPath, AvatarManager.getAvatarExtansionName(sizeType) + ".png")
                        fOut = FileOutputStream(contactFile)
    
                        // Scaling is skipped only when width and height both equal the target
                        // size; otherwise the bitmap is resized with filtering to a square,
                        // whatever its aspect ratio.
                        var scaledBitmap = if (bitmap.width == AvatarManager.getAvatarSize(sizeType) && bitmap.height == AvatarManager.getAvatarSize(sizeType)) bitmap
                        else Bitmap.createScaledBitmap(bitmap, AvatarManager.getAvatarSize(sizeType), AvatarManager.getAvatarSize(sizeType), true)
                        scaledBitmap = toCircle(scaledBitmap)
                        // PNG is lossless, so the quality value has no effect, and the transparent
                        // area outside the circle is kept in the file.
                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                        fOut.flush()
                        fOut.close()
                        return scaledBitmap
                    } catch (e: IOException) {
                        Logger.error("tagush", e.message)
                    } finally {
                        try {
                            // This close covers the exception path, and a failure while closing is
                            // ignored.
                            fOut?.close()
                        } catch (e: IOException) {
                        }
                    }
                }

                var scaledBitmap = bitmap
                scaledBitmap = if (bitmap.width == AvatarManager.getAvatarSize(sizeType) && bitmap.height == AvatarManager.getAvatarSize(sizeType)) bitmap
                else Bitmap.createScaledBitmap(bitmap, AvatarManager.getAvatarSize(sizeType), AvatarManager.getAvatarSize(sizeType), true)
                return toCircle(scaledBitmap)
            }
            return null
        }
    
        /**
         * With the permission check passing and caching on, the bitmap goes through
         * saveAvatarToFile. Otherwise it is scaled without filtering and cut to a circle, unless
         * roundCorners is false, in which case it is returned unchanged.
         */
        private fun applyRoundingAndScale(key: String?, bitmap: Bitmap?, sizeType: AvatarSizeType, isCache: Boolean, roundCorners: Boolean = true): Bitmap? {
            var b: Bitmap? = bitmap
    
            // isCache is tested after the permission call, so the helper runs even when caching is
            // off.
            if (PermissionHelper.requestPermissions(MainApplication.appContext, 1007, false, null) && isCache) {
                b = saveAvatarToFile(key, bitmap, sizeType)
            } else if (bitmap != null && roundCorners) {
                var scaledBitmap = Bitmap.createScaledBitmap(bitmap, AvatarManager.getAvatarSize(sizeType), AvatarManager.getAvatarSize(sizeType), false)
                scaledBitmap = toCircle(scaledBitmap)
                b = scaledBitmap
            }
            return b
        }
    
        /**
         * Defaults to true when the setting is absent, so the cleanup in init runs on the first
         * start until writeCleanupFlag(false) turns it off.
         */
        private fun readCleanupFlag(): Boolean {
            return ZangiEngine.getInstance().settings.getBoolean("is_to_cleare_5.6.0", true)
        }
    
        private fun writeCleanupFlag(value: Boolean) {
            ZangiEngine.getInstance().settings.putBoolean("is_to_cleare_5.6.0", value, true)
        }
    
        /**
         * Draws an opaque circle of radius width/2, centred at (width/2, height/2), on a
         * transparent bitmap of the same size. It then draws the source with SRC_IN, so only
         * pixels inside the circle survive. A 100×100 input gives a circle centred at (50, 50)
         * with radius 50; a non-square input still uses the width for the radius.
         */
        fun toCircle(bitmap: Bitmap): Bitmap {
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    
            paint.isAntiAlias = true
    
            val rectF = Rect(0, 0, bitmap.width, bitmap.height)
    
            paint.isAntiAlias = true
    
            canvas.drawARGB(0, 0, 0, 0)
            // Only this colour's alpha matters, because SRC_IN keeps the source colour wherever
            // the circle is opaque.
            paint.color = -0xbdbdbe
            canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(), (bitmap.width / 2).toFloat(), paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rectF, rectF, paint)
            return result
        }
    
        /**
         * Uses the SMALL size and a blank key for the tile id.
         */
        fun createDefaultInitialsAvatar(context: Context?, phone: String?): Bitmap? {
            return createInitialsAvatar(context, phone, AvatarSizeType.SMALL, "")
        }
    
        /**
         * Builds up to two initials from the trimmed name and renders them through
         * LetterTileDrawer at the size type's letter and avatar sizes. "John Smith" gives "JS",
         * and "anna 5" gives "A" because the second word must start with a letter. "+123" gives no
         * initials, so the method returns null.
         */
        fun createInitialsAvatar(context: Context?, name: String?, sizeType: AvatarSizeType, key: String): Bitmap? {
            var returnBitmap: Bitmap? = null
            var underCharInitials = ""
    
            if (name != null && !TextUtils.isEmpty(name)) {
                val elements = name.trim().toString()
                // The pattern matches any non-digit, so a name starting with a letter or a digit
                // gives initials, and one starting with a symbol such as '+' gives none.
                if (elements.isNotEmpty() && (!patternsForNumbers.matcher(elements[0].toString()).matches() || elements[0].isLetter())) {
                    // Splitting on single spaces keeps the empty words between repeated spaces, so
                    // "John  Smith" yields ["John", "", "Smith"] and only "J".
                    val splitedArray = elements.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
    
                    if (splitedArray.isNotEmpty() && !TextUtils.isEmpty(splitedArray[0])) {
                        // The first character is taken as it is, digit or letter; uppercasing
                        // happens when the tile is drawn.
                        underCharInitials = splitedArray[0][0].toString()
                    }
    
                    if (splitedArray.size > 1 && !TextUtils.isEmpty(splitedArray[1]) && splitedArray[1][0].isLetter()) {
                        underCharInitials += splitedArray[1][0]
                    }
                }
            }
    
            if (!TextUtils.isEmpty(underCharInitials)) {
                val messageTileDrawable: LetterTileDrawer = LetterTileDrawer(context, true)
                // The tile id is the key parsed as a Long. Any exception, from parsing or from
                // drawing, falls back to a random id from 0 to 9999, so the same non-numeric key
                // can give different ids on different calls.
                returnBitmap = try {
                    val id = key.toLong()
                    messageTileDrawable.createBitmap(underCharInitials.uppercase(), id, AvatarManager.getLetterSize(sizeType), AvatarManager.getAvatarSize(sizeType))
                } catch (e: Exception) {
                    val id = Random().nextInt(10000).toLong()
                    messageTileDrawable.createBitmap(underCharInitials.uppercase(), id, AvatarManager.getLetterSize(sizeType), AvatarManager.getAvatarSize(sizeType))
                }
            }
    
            return returnBitmap
        }
    
        /**
         * Returns the first bitmap found, trying in order the disk cache, per-number images, the
         * contact's own avatar, a downloaded group image, an initials tile and the default
         * drawable. Except for disk-cached and downloaded images, each result passes through
         * applyRoundingAndScale, and item.placeholder is set when a tile or the default is
         * returned.
         */
        fun loadAvatarBitmap(context: Context?, phoneNumber: String?, idNumber: String?, isGroup: Boolean, sizeType: AvatarSizeType, isCache: Boolean = true, letterAllowed: Boolean = true, item: WorkerItem? = null): Bitmap? {
            if (phoneNumber == null && idNumber == null) {
                return DrawableCache.getInstance().loadBitmapFor(context, R.drawable.ic_default_contact_avatar)
            }
    
            var image: Bitmap? = null
            // Per-number files are read from root + number + "/avatar.png"; groups use the group
            // chat directory, and everything else uses the profile image directory.
            val root = (if (isGroup) StoragePaths.instance.groupChatDir else StoragePaths.instance.profileImageDir)
            var alphaBet: String? = null
    
            // idNumber wins over phoneNumber. Once a contact is found, the contact's identifire
            // replaces it, so cache paths and tile ids follow the contact.
            var userKey = idNumber ?: phoneNumber ?: ""
            var c: Contact? = null
    
            if (idNumber != null) {
                c = ZangiEngine.getInstance().storageService.getContact(idNumber)
            } else if (idNumber == null && phoneNumber != null) {
                c = ContactUtils.findContact(phoneNumber, null)
            }
    
            if (c != null) {
                userKey = c.identifire
    
                if (isCache) {
                    // A file already written by saveAvatarToFile is returned as it is, without
                    // another round of scaling or rounding.
                    val cachePath = getAvatarPath(userKey, sizeType)
                    if (File(cachePath).exists()) {
                        image = BitmapFactory.decodeFile(cachePath)
                    }

                    if (image != null) {
                        return image
                    }
                }

                // First source for the initials; a profile display name fills it only while it is
                // null or empty.
                alphaBet = c.getDisplayNameWithoutNumber()
    
                if (c.contactNumbers.size > 0) {
                    for (number in c.contactNumbers) {
    
                        // A number containing this digit sequence gets the bundled app icon
                        // instead of any stored picture.
                        if (number.fullNumber?.contains("0000000009") == true) {
                            image = BitmapFactory.decodeResource(context?.resources, R.drawable.zangi_icon)
                        }
    
                        if (image != null) {
                            return applyRoundingAndScale(userKey, image, sizeType, isCache, letterAllowed)
                        }
    
                        val profile = ZangiEngine.getInstance().profileManager.getProfile(number.fullNumber)
    
                        // Profiles in these states contribute their avatar.png, rotated by the
                        // angle FileUtils.getImageRotation reports for it; other known profiles
                        // only supply a display name.
                        if (profile != null && (profile.state == 2 || profile.state == 0)) {
                            if (alphaBet == null || alphaBet == "") {
                                alphaBet = profile.displayName
                            }
                            val profilePath = root + number.fullNumber + "/" + "avatar.png"
    
                            if (File(profilePath).exists()) {
                                image = BitmapFactory.decodeFile(profilePath, BitmapFactory.Options())
                            }
    
                            if (image != null) {
                                return applyRoundingAndScale(userKey, FileUtils.rotateBitmap(image, FileUtils.getImageRotation(root + number.fullNumber + "/" + "avatar.png")), sizeType, isCache, letterAllowed)
                            }
                        } else if (profile != null && (alphaBet == null || alphaBet == "")) {
                            alphaBet = profile.displayName
                        }
    
                        // With no profile at all, the same avatar.png path is still tried.
                        if (profile == null) {
                            val profilePath = root + number.fullNumber + "/" + "avatar.png"
    
                            if (File(profilePath).exists()) {
                                image = BitmapFactory.decodeFile(profilePath, BitmapFactory.Options())
                            }
    
                            if (image != null) {
                                return applyRoundingAndScale(userKey, FileUtils.rotateBitmap(image, FileUtils.getImageRotation(root + number.fullNumber + "/" + "avatar.png")), sizeType, isCache, letterAllowed)
                            }
                        }
    
                        val fullNumber = number.fullNumber
                        // A name that contains the number itself is dropped, so no tile is built
                        // from it; for example, the name "12345" for number "12345" clears
                        // alphaBet.
                        if (alphaBet != null && (fullNumber != null && fullNumber != "") && alphaBet.contains(fullNumber)) {
                            alphaBet = null
                        }
                    }
                }
    
                // The contact's own avatar is tried only after every number, at the target pixel
                // size, and it is always rounded because letterAllowed is not passed on.
                image = c.getAvatar(AvatarManager.getAvatarSize(sizeType))
                if (image != null) {
                    return applyRoundingAndScale(userKey, image, sizeType, isCache)
                }
            } else if (phoneNumber != null) {
                if (isGroup) {
                    // For a group, phoneNumber is the conversation key, and the group's name feeds
                    // the initials fallback.
                    val profile = ZangiEngine.getInstance().storageService.getConversation(phoneNumber)
                    alphaBet = profile?.zangiGroup?.filedName
    
                    val profilePath = root + phoneNumber + "/" + "avatar.png"
    
                    if (File(profilePath).exists()) {
                        image = BitmapFactory.decodeFile(profilePath, BitmapFactory.Options())
                    }
    
                    image?.let {
                        return applyRoundingAndScale(phoneNumber, FileUtils.rotateBitmap(it, FileUtils.getImageRotation(root + phoneNumber + "/" + "avatar.png")), sizeType, isCache, letterAllowed)
                    }
                    // Group images fetched by fileKey are scaled and cut to a circle right here;
                    // they are neither written to disk nor marked as placeholders.
                    if (isGroup) {
                        item?.fileKey?.let {
                            if (it.isNotEmpty()) {
                                val bytes = HttpServiceImpl.getInstance().downloadImage(item.fileKey)
                                if (bytes != null) {
                                    val img = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                    if (img != null) {
                                        var scaledBitmap = if (img.width == AvatarManager.getAvatarSize(sizeType) && img.height == AvatarManager.getAvatarSize(sizeType)) {
                                            img
                                        } else Bitmap.createScaledBitmap(img, AvatarManager.getAvatarSize(sizeType), AvatarManager.getAvatarSize(sizeType), true)
                                        scaledBitmap = toCircle(scaledBitmap)
                                        return scaledBitmap
                                    }
                                }
                            }
                        }
                    }
                } else {
                    val profile = ZangiEngine.getInstance().profileManager.getProfile(phoneNumber)
    
                    // Here every state from 2 upward gives the stored picture, unlike the two
                    // states accepted on the contact path.
                    if (profile != null && profile.state >= 2) {
                        alphaBet = profile.displayName
                        val profilePath = root + phoneNumber + "/" + "avatar.png"
    
                        if (File(profilePath).exists()) {
                            image = BitmapFactory.decodeFile(profilePath, BitmapFactory.Options())
                        }
    
                        image?.let {
                            return applyRoundingAndScale(phoneNumber, FileUtils.rotateBitmap(it, FileUtils.getImageRotation(root + phoneNumber + "/" + "avatar.png")), sizeType, isCache, letterAllowed)
                        }
                    } else if (profile != null) {
                        alphaBet = profile.displayName
                    } else {
                        alphaBet = null
                    }
    
                    // Same rule as for contacts: a name containing the number is not used for
                    // initials.
                    if (alphaBet != null && alphaBet.contains(phoneNumber)) {
                        alphaBet = null
                    }
                }
            }
    
            var bitmap: Bitmap?
    
            if (context != null && alphaBet != null) {
                bitmap = createInitialsAvatar(context, alphaBet, sizeType, userKey)
                if (bitmap != null) {
                    item?.placeholder = true
                    return applyRoundingAndScale(userKey, bitmap, sizeType, isCache, letterAllowed)
                }
            }
    
            // Last resort, also marked as a placeholder; with caching on and the permission check
            // passing, it is saved to disk under userKey like a real avatar.
            bitmap = DrawableCache.getInstance().loadBitmapFor(context, R.drawable.ic_default_contact_avatar)
            item?.placeholder = true
    
            return applyRoundingAndScale(userKey, bitmap, sizeType, isCache, letterAllowed)
        }
    
        /**
         * Runnable posted to the queue thread for one load. Once cancel() has been called from any
         * thread, the next checkpoint returns without touching the view.
         */
        class AvatarLoadTask(private val workerItem: WorkerItem) : Runnable {
            /**
             * Checked before work starts, after key resolution, after loading and again inside the
             * main-thread post, so a cancel at any of these points stops delivery.
             */
            private val cancelled: AtomicBoolean = AtomicBoolean(false)
            private var thread: Thread? = null
    
            /**
             * On the main thread only the flag is set; from another thread, the worker thread,
             * once run() has recorded it, is also interrupted. Exceptions here are swallowed.
             */
            fun cancel() {
                try {
                    cancelled.set(true)
                    thread?.let {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            return@cancel
                        }
                        thread!!.interrupt()
                    } ?: Unit
                } catch (e: Exception) {
                }
            }
    
            /**
             * Off the main thread, records the worker thread for cancel() and clears any interrupt
             * still pending on that reused thread before checking the flag.
             */
            override fun run() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    thread = Thread.currentThread()
                    Thread.interrupted()
                }
    
                if (cancelled.get()) {
                    return
                }
    
                loadBitmap()
            }
    
            fun loadBitmap() {
                var key = workerItem.phoneNumber ?: workerItem.identifier2 ?: ""
                // When identifier2 names a known contact, the request is rewritten to use that
                // contact's identifire as phoneNumber, so the memory-cache key matches what
                // loadAvatar(key, ...) looks up.
                workerItem.identifier2?.let {
                    val contact = ContactUtils.findContact(it, null)
                    contact?.let {
                        workerItem.phoneNumber = it.identifire
                        workerItem.identifier2 = null
                        key = workerItem.phoneNumber!!
                    }
                }
    
                if (cancelled.get()) {
                    return
                }
    
                var image: Bitmap? = null
    
                val opt = BitmapFactory.Options()
    
                // The square size for this size type, used for scaling and in the memory-cache
                // key.
                val outSize = AvatarManager.getAvatarSize(workerItem.sizeType)
                opt.outWidth = outSize
                opt.outHeight = outSize
                opt.inSampleSize = 1
                if (Build.VERSION.SDK_INT < 21) {
                    opt.inPurgeable = true
                    opt.inInputShareable = true
                }
    
                val context: Context? = workerItem.context?.get()
    
                if (key != "") {
                    if (workerItem.cacheEnabled) {
                        val imgPath = getAvatarPath(key, workerItem.sizeType)
    
                        // Group requests never read this file and always go through
                        // loadAvatarBitmap.
                        if (File(imgPath).exists() && !workerItem.isGroup) {
                            image = BitmapFactory.decodeFile(imgPath, opt)
                        }
    
                        if (image == null) {
                            // identifier2 is passed as loadAvatarBitmap's phoneNumber and
                            // phoneNumber as its idNumber, so after the rewrite above a resolved
                            // identifire arrives as idNumber and is looked up through
                            // storageService.
                            image = loadAvatarBitmap(context, workerItem.identifier2, workerItem.phoneNumber, workerItem.isGroup, workerItem.sizeType, workerItem.cacheEnabled, workerItem.letterAllowed, workerItem)
                        } else if (image!!.width > outSize || image!!.height > outSize) {
                            image = Bitmap.createScaledBitmap(image!!, outSize, outSize, false)
                            image = toCircle(image)
                        }
                    } else {
                        image = loadAvatarBitmap(context, workerItem.identifier2, workerItem.phoneNumber, workerItem.isGroup, workerItem.sizeType, workerItem.cacheEnabled, workerItem.letterAllowed, workerItem)
                    }
                } else {
                    // With an empty key, only a fileKey download can give a real picture. A failed
                    // decode shows the default avatar, while a failed download leaves image null,
                    // so nothing is delivered.
                    if (!workerItem.fileKey.isNullOrEmpty()) {
                        val bytes = HttpServiceImpl.getInstance().downloadImage(workerItem.fileKey)
                        if (bytes != null) {
                            val img = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    
                            image = if (img == null) {
                                DrawableCache.getInstance().loadBitmapFor(context, R.drawable.ic_default_contact_avatar)
                            } else {
                                val scaledBitmap = Bitmap.createScaledBitmap(img, outSize, outSize, false)
                                toCircle(scaledBitmap)
                            }
                        }
                    } else {
                        // Without a key or a fileKey, the default is chosen by size: one drawable
                        // for SMALL and another for every other size.
                        image = if (workerItem.sizeType == AvatarSizeType.SMALL)
                            DrawableCache.getInstance().loadBitmapFor(context, R.drawable.ic_default_contact_avatar)
                        else
                            DrawableCache.getInstance().loadBitmapFor(context, R.drawable.default_contact_avatar_57)
    
                        if (workerItem.isGroup) {
                            workerItem.cacheEnabled = false
                        }
                    }
                }
    
                // Stored under key + pixel size, so identifire "42" at size 100 becomes "42100",
                // the same form loadAvatar builds.
                if (workerItem.cacheEnabled && key != "" && image != null) {
                    BitmapCache.putBitmap(key + outSize, image)
                }
    
                if (cancelled.get()) {
                    return
                }
    
                // Delivery happens on the main thread: the callback receives the placeholder flag,
                // and the view is reached through its WeakReference, so a collected view is
                // skipped.
                MainApplication.mainHandler.post {
                    if (cancelled.get()) {
                        return@post
                    }
    
                    if (image != null) {
                        workerItem.callback?.onAvatarLoaded(image, workerItem.placeholder)
                        workerItem.view?.let { it.get()?.setBitmapToView(image) }
                    }
                }
            }
        }
    
        /**
         * Carries one request between the view, the task and loadAvatarBitmap; while running, the
         * task changes phoneNumber, identifier2, cacheEnabled and placeholder.
         */
        class WorkerItem {
            var context: WeakReference<Context>? = null
            /**
             * Held weakly so a queued task does not keep the view or its context alive.
             */
            var view: WeakReference<AvatarImageView>? = null
            var phoneNumber: String? = null
            var identifier2: String? = null
            var cacheEnabled = false
            var isGroup = false
            var sizeType: AvatarSizeType = AvatarSizeType.SMALL
            var callback: AvatarAndNameImage.AvatarLoadListener? = null
            var letterAllowed = true
            /**
             * Set by loadAvatarBitmap when it returns an initials tile or the default drawable
             * instead of a real picture.
             */
            var placeholder = false
            var fileKey: String? = null

            // The names other views use for the lookup key and the cache flag.
            var identifier: String?
                get() = phoneNumber
                set(value) { phoneNumber = value }
            var isCache2: Boolean
                get() = cacheEnabled
                set(value) { cacheEnabled = value }
        }
    
        private const val regexWOAlphabet = "[^0-9]*"
    }
}
