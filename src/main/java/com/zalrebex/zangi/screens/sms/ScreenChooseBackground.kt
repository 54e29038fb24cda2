/*
 * Lets the user pick a chat background, either for one conversation (identified by a user id
 * passed in the launching intent) or as the app-wide default. onCreate resolves the current
 * selection, loads the conversation, and fills a three-column grid: the user's own custom image
 * comes first, followed by the `.jpg` thumbnails on disk. Tapping a cell, the "none" button or a
 * picture returned from the system picker all go through changeBackground. Picked images are
 * downscaled and written by saveBitmap, and the grid is then rebuilt. As an UpdateListener of the
 * background service, the screen reacts to version checks and downloads by rebuilding the grid
 * through the shared `gridArray` and `version` fields.
 */
package com.zalrebex.zangi.screens.sms

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.adapter.GalleryGridAdapter
import com.zalrebex.zangi.core.api.ConnectionListener
import com.zalrebex.zangi.core.api.UpdateListener
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.items.NamedTextItem
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.GridSpacingItemDecoration
import com.zalrebex.zangi.utils.UiHelper

import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * Also receives background download callbacks, which may arrive off the main thread and are
 * forwarded to the UI thread.
 */
class ScreenChooseBackground : AppModeNotifierActivity(), UpdateListener {
    /**
     * The selection when the screen opened; the value "def" means no background, shown by the
     * `noneBackCheck` mark.
     */
    private var backgroundImagePath: String? = null
    private var conversation: Conversation? = null
    private var userJid: String? = null
    /**
     * Backs the grid adapter, and adapter positions index straight into it. Every rebuild must
     * therefore clear it, add the custom item first, then call setItems, so positions stay
     * aligned.
     */
    private val gridArray: ArrayList<NamedTextItem> = ArrayList()
    private val mZangiBackgroundService: ConnectionListener
    private val CLASS_NAME = ScreenChooseBackground::class.java.canonicalName ?: "ScreenChooseBackground"
    private val gridAdapter = GalleryGridAdapter()

    /**
     * "-1" means no known version. versionCheckFinished sets it, and downloadCompeted persists it
     * only when it differs from "-1".
     */
    private var version: String = "-1"

    init {
        mZangiBackgroundService = NotificationHelper.getInstance().zangiBackgroundService
    }

    /**
     * With no argument, the stored version is compared with itself, so the grid is simply rebuilt
     * from disk. With a version from the service that differs from the stored one, a download into
     * the backgrounds bucket is requested instead, and the progress overlay stays up until
     * downloadCompeted refreshes.
     */
    private fun backgroundVersionOnReceivers(version: String? = null) {
        val preferences = NotificationHelper.getInstance().preferences
        this.version = version ?: preferences.getString(AppConstants.backgroundsVersionLocaleKey, "-1")

        // Equal versions mean the files on disk are current.
        if (this.version == NotificationHelper.getInstance().preferences.getString(AppConstants.backgroundsVersionLocaleKey, "-1")) {
            gridArray.clear()
            val default = getDefaultThumbs()
            if (default.isEmpty()) {
                val dir = FileUtils.getBackgroundsBucketDestination()
                mZangiBackgroundService.requestVersion(dir)
                mZangiBackgroundService.clearListeners()
                findViewById<FrameLayout>(R.id.progressLayout)?.visibility = View.VISIBLE
            } else {
                val custom = getCustomThumbForUser(userJid)
                if (null != custom) {
                    gridArray.add(custom)
                }
                gridArray.addAll(default)
                gridAdapter.setItems(gridArray)
                findViewById<FrameLayout>(R.id.progressLayout)?.visibility = View.GONE
            }
        } else {
            val dir = FileUtils.getBackgroundsBucketDestination()
            mZangiBackgroundService.requestVersion(dir)
            mZangiBackgroundService.clearListeners()
            findViewById<FrameLayout>(R.id.progressLayout)?.visibility = View.VISIBLE
        }
    }

    /**
     * In per-conversation mode, writes the new path onto the loaded conversation and onto the
     * manager's current conversation, then asks the manager to load and switch it. In default
     * mode, stores it under "DEFAULT_BACKGROUND_PATH". Either way the grid's selection mark moves
     * to the path's file name. For example, "/t/bg/x.jpg" gives the key "x.jpg", and "def" gives
     * "def".
     */
    private fun changeBackground(path: String, background_name: String = "") {
        // Cleared first so a cached bitmap of the previous background is not reused.
        ImageLoader.getImageCache()?.clearAll()
        if (!userJid.isNullOrEmpty() && conversation != null) {
            var backPrevPath = conversation!!.backgroundPath
            // changeCurrentBackground receives "" rather than null when the conversation had no
            // background.
            if(backPrevPath == null){
                backPrevPath = ""
            }
            // Any item name starting with "a007" is stored as the fixed name "a007.jpg". For
            // example, name "a007_x" stores "a007.jpg", while an empty name stores `path`
            // unchanged.
            val backPath = if (TextUtils.isEmpty(background_name) || !background_name.startsWith("a007")) path else "a007.jpg"

            conversation!!.backgroundPath = backPath
            val currentConversation = ZangiConversationManager.getCurrentConversation()
            currentConversation?.backgroundPath = backPath

            NotificationHelper.getInstance().getStorageService().isConversationEmpty(conversation)
            ZangiConversationManager.loadBackgroundIfMissing(conversation!!, null)
            ZangiConversationManager.changeCurrentBackground(backPrevPath, conversation!!.conversationJid)
        } else if (userJid == AppUtils.getIdentityDisplayNameOrDefault("customBackground")) {
            if (!TextUtils.isEmpty(background_name) && background_name.startsWith("a007")) {
                NotificationHelper.getInstance().getStorageService().setGroupAvatar("DEFAULT_BACKGROUND_PATH", "a007.jpg")
            } else {
                NotificationHelper.getInstance().getStorageService().setGroupAvatar("DEFAULT_BACKGROUND_PATH", path)
            }
            ZangiConversationManager.preloadBackgrounds()
        }

        val key = File(path).name
        gridAdapter.setSelectedKey(key)
        gridAdapter.notifyDataSetChanged()
    }

    /**
     * Removes both copies of "<userJid>.jpg" that saveBitmap writes. The two paths must be built
     * exactly as they are there. With no id there is nothing to delete.
     */
    private fun deleteCustomBg() {
        if (userJid.isNullOrEmpty()) return
        val keyName = "$userJid.jpg"
        val paths = StoragePaths.instance
        var customFile = File("${paths.getCustomThumbDir()}$keyName")
        var f = File("${paths.getTempDir()}${FileUtils.getBackgroundsBucketDestination()}/$keyName")
        if (customFile.exists()) {
            customFile.delete()
        }
        if (f.exists()) {
            f.delete()
        }
    }

    /**
     * Children are deleted first, so each directory is empty by the time its own delete runs.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()) deleteRecursive(child)
        }
        fileOrDirectory.delete()
    }

    /**
     * Below API 19, opens a chooser for ACTION_GET_CONTENT and tags the result with
     * RESULT_LOAD_IMAGE. Otherwise opens the document picker, limited to openable single images,
     * with GALLERY_KITKAT_INTENT_CALLED. onActivityResult branches on these two codes.
     */
    private fun galleryButtonHandler() {
        val photoPickerIntent = Intent()
        photoPickerIntent.type = "image/*"
        if (Build.VERSION.SDK_INT < 19) {
            photoPickerIntent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(photoPickerIntent, "select_picture"), RESULT_LOAD_IMAGE)
        } else {
            if (Build.VERSION.SDK_INT >= 18)
                photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            photoPickerIntent.action = Intent.ACTION_OPEN_DOCUMENT
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
            photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
            startActivityForResult(photoPickerIntent, GALLERY_KITKAT_INTENT_CALLED)
        }
    }

    /**
     * Decodes in two passes. The first reads only the bounds. The second decodes with a sample
     * size chosen for a square of min(1636, display height); on a 1920-pixel display that square
     * is 1636 by 1636. Returns null when the URI yields no descriptor.
     */
    private fun getBitmapFromUri(uri: Uri): Bitmap? {
        val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
        if (parcelFileDescriptor == null || parcelFileDescriptor.fileDescriptor == null) return null
        val fileDescriptor = parcelFileDescriptor.fileDescriptor
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
        val deviceHeight: Int = Math.min(1636, UiHelper.getDisplayHeight(this))
        val sampleSize: Int = FileUtils.calculateSampleSize(options.outWidth, options.outHeight, deviceHeight, deviceHeight)
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize

        val bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
        parcelFileDescriptor.close()
        return bitmap
    }

    /**
     * Looks for "<customThumbDir>/<id>.jpg". Returns null for an empty id, a missing file or a
     * directory. The item's text is the absolute path and its name is the file name.
     */
    private fun getCustomThumbForUser(userIdentifier: String?): NamedTextItem? {
        if (userIdentifier.isNullOrEmpty()) return null
        val dir = File(StoragePaths.instance.getCustomThumbDir())
        val path = dir.absolutePath + "/" + userIdentifier + ".jpg"
        val file = File(path)
        if (!file.exists() || file.isDirectory) return null
        return NamedTextItem(file.absolutePath, file.name)
    }

    /**
     * Collects every non-directory file ending in ".jpg", matched case-insensitively, in listFiles
     * order. If none are found, a single item with text "a007" and an empty name is returned, so
     * the result is never empty.
     */
    private fun getDefaultThumbs(): ArrayList<NamedTextItem> {
        val dir = File(StoragePaths.instance.getThumbBackgroundsDir())
        val items: ArrayList<NamedTextItem> = ArrayList()
        if (dir.exists() && dir.listFiles() != null && dir.listFiles().isNotEmpty()) {
            for (file in dir.listFiles()) {
                if (file.isDirectory)
                    continue

                if (file.absolutePath.lowercase().endsWith(".jpg")) {
                    items.add(NamedTextItem(file.absolutePath, file.name))
                }
            }
        }
        if (items.isEmpty()) {
            items.add(NamedTextItem("a007", ""))
        }
        return items
    }

    private fun hideShadowAfterLollipop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<View>(R.id.toolbar_shadow).visibility = View.GONE
        }
    }

    /**
     * The same rebuild as in onCreate: the custom image lands at position 0, ahead of the
     * defaults.
     */
    private fun refreshBackgrounds() {
        gridArray.clear()
        val default = getDefaultThumbs()
        val custom = getCustomThumbForUser(userJid)
        if (custom != null) {
            gridArray.add(custom)
        }
        gridArray.addAll(default)
        gridAdapter.setItems(gridArray)
        findViewById<FrameLayout>(R.id.progressLayout)?.visibility = View.GONE
    }

    /**
     * Writes the bitmap to two places named "<userJid>.jpg": the custom thumbnail directory and
     * the backgrounds bucket under the temp directory. Old files are removed and parent
     * directories created first. Returns the temp-bucket path, or "" when the bitmap is null or a
     * write throws IOException.
     */
    private fun saveBitmap(bitmap: Bitmap?): String {
        var resultPath = ""
        if (bitmap != null) {
            val keyName = "$userJid.jpg"
            val paths = StoragePaths.instance
            val customFile = File(paths.getCustomThumbDir() + keyName)
            val f = File("${paths.getTempDir()}${FileUtils.getBackgroundsBucketDestination()}/$keyName")

            try {
                if (customFile.exists()) deleteRecursive(customFile)
                if (f.exists()) deleteRecursive(f)
                customFile.parentFile?.mkdirs()
                f.parentFile?.mkdirs()
                FileUtils.writeBitmapToFile(paths.getCustomThumbDir() + keyName, bitmap, false)
                FileUtils.writeBitmapToFile("${paths.getTempDir()}${FileUtils.getBackgroundsBucketDestination()}/$keyName", bitmap, true)
                resultPath = "${paths.getTempDir()}${FileUtils.getBackgroundsBucketDestination()}/$keyName"
            } catch (e: IOException) {
                Logger.error(CLASS_NAME, "e = $e")
            }
        }

        return resultPath
    }

    /**
     * Decodes the file downscaled to at most min(1636, display height), then stores it through
     * saveBitmap. An empty path or a decode IOException yields "".
     */
    private fun saveImage(path: String): String {
        if (path.isEmpty()) return ""
        var filepath = ""
        try {
            val bitmap = FileUtils.decodeSampledBitmapFromPath(path, Math.min(1636, UiHelper.getDisplayHeight(this)))
            filepath = saveBitmap(bitmap)
        } catch (e: IOException) {
            Logger.error(CLASS_NAME, e.message)
        }

        return filepath
    }

    override fun versionCheckFinished(version: String) {
        runOnUiThread { backgroundVersionOnReceivers(version) }
    }

    override fun downloadCompeted() {
        // Persisting the version makes the next no-argument comparison in
        // backgroundVersionOnReceivers match, so later opens read from disk.
        if (version != "-1") {
            NotificationHelper.getInstance().preferences.putString(AppConstants.backgroundsVersionLocaleKey, version)
            runOnUiThread { refreshBackgrounds() }
        }
    }

    //---- end of download background methods

    //---- Activity lifecycle methods

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        var imagePathGallery: String?

        findViewById<ImageView>(R.id.noneBackCheck).setVisibility(View.GONE)

        // The mark was hidden above, so a cancelled pick restores it only when the selection was
        // "none".
        if (resultCode != Activity.RESULT_OK) {
            if (backgroundImagePath == "def") {
                findViewById<ImageView>(R.id.noneBackCheck).setVisibility(View.VISIBLE)
            }
            return
        }

        val selectedImage = intent?.data
        if (selectedImage != null) {
            imagePathGallery = ""

            // The document picker may return a URI with no resolvable file path. In that case read
            // permission is kept from the result's grant flags, and the image is decoded straight
            // from the content stream.
            if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {
                imagePathGallery = FileUtils.getPathFromUri(selectedImage)
                if (imagePathGallery == null || imagePathGallery.isEmpty()) {
                    val takeFlags = (intent?.flags ?: 0) and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    contentResolver.takePersistableUriPermission(selectedImage, takeFlags)

                    try {
                        val bitmap = getBitmapFromUri(selectedImage)
                        imagePathGallery = saveBitmap(bitmap)
                    } catch (e: Exception) {
                        Logger.error(CLASS_NAME, "!!!!! ERROR cannot save bitmap $e")
                    }
                } else {
                    imagePathGallery = saveImage(imagePathGallery)
                }
            }


            // Legacy picker: reads the file path from the MediaStore DATA column, then rescales
            // and copies it. If the query or the copy throws, the path stays "" and nothing is
            // applied.
            if (requestCode == RESULT_LOAD_IMAGE) {
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DATA)
                val cursor = contentResolver.query(selectedImage, filePathColumn, null, null, null)
                try {
                    cursor?.moveToFirst()
                    val columnIndex = cursor?.getColumnIndex(filePathColumn[0])
                    if (columnIndex != null) {
                        val path = cursor?.getString(columnIndex)
                        imagePathGallery = path ?: ""
                    }
                    imagePathGallery = saveImage(imagePathGallery!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    cursor?.close()
                }
            }

            // Only a non-empty saved path is applied. The rebuild that follows makes the new
            // custom thumbnail appear in the grid.
            imagePathGallery?.takeIf { it.isNotEmpty() }?.let { changeBackground(it) }
            backgroundVersionOnReceivers()

        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_choose_background)
        // Registered before anything else, so version and download callbacks reach this screen.
        mZangiBackgroundService.addListener(this)

        val dir = File(StoragePaths.instance.getThumbBackgroundsDir())
        // migration from old fs location
        val customDir = File(StoragePaths.instance.getCustomThumbDir())
        // Runs only while the custom directory does not yet exist. It moves `.jpg` files whose
        // names are longer than 9 characters out of the thumbnail directory into the new custom
        // directory. For example, "a007.jpg" (8 characters) stays, while "12345678.jpg" (12
        // characters) moves.
        if (!customDir.exists() && dir.exists() && dir.listFiles() != null && dir.listFiles().isNotEmpty()) {
            customDir.mkdirs()
            for (file in dir.listFiles()) {
                if (file.isDirectory)
                    continue

                if (file.absolutePath.lowercase().endsWith(".jpg") && file.name.length > 9) {
                    val f = File(customDir.absolutePath + "/" + file.name)
                    f.createNewFile()
                    FileUtils.copyFile(file, f)
                    file.delete()
                }
            }
        }

        hideShadowAfterLollipop()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.chat_bg)

        findViewById<FrameLayout>(R.id.progressLayout)?.visibility = View.VISIBLE
        // Starts from the preference value, with "a007.jpg" as a fallback. The storage service's
        // value under the same key then overrides it.
        backgroundImagePath = NotificationHelper.getInstance().preferences.getString("DEFAULT_BACKGROUND_PATH", "a007.jpg")

        backgroundImagePath = NotificationHelper.getInstance().getStorageService().getGroupName("DEFAULT_BACKGROUND_PATH", backgroundImagePath!!)

        val data = intent
        userJid = data?.extras?.getString(AppConstants.userIndividualBackgroundKey)
        if (!TextUtils.isEmpty(userJid)) {
            // Ids containing neither "gid" nor "pid" are normalized as phone numbers using the
            // identity's zip code before the conversation lookup.
            if (userJid != null && !userJid!!.contains("gid") && !userJid!!.contains("pid")) {
                val zipCode = AppUtils.getIdentityZipCode()
                userJid = AppUtils.parsePhoneNumberWithoutPlus(userJid, zipCode, false)
            }
            conversation = NotificationHelper.getInstance().getStorageService().getConversation(userJid)

            // A conversation's own non-empty background wins over the app default.
            if (conversation != null && conversation!!.backgroundPath != null && conversation!!.backgroundPath!!.isNotEmpty()) {
                backgroundImagePath = conversation!!.backgroundPath ?: ""
            }
        }

        if (backgroundImagePath == "def") {
            findViewById<ImageView>(R.id.noneBackCheck).setVisibility(View.VISIBLE)
        }

        val gridLayoutManager = GridLayoutManager(this, 3)
        val spacing = GridSpacingItemDecoration(3, MainApplication.context.resources?.getDimensionPixelOffset(R.dimen.photo_spacing)
                ?: 0, false)

        // Only the file name is used as the key, matching what changeBackground sets after a
        // change.
        var name = File(backgroundImagePath!!).name
        gridAdapter.setSelectedKey(name)
        gridAdapter.validateKey(userJid)
        gridAdapter.setOnItemSelectListener(object : GalleryGridAdapter.OnItemSelectListener {
            override fun onItemSelected(position: Int) {
                findViewById<ImageView>(R.id.noneBackCheck).setVisibility(View.GONE)

                try {
                    val text = gridArray[position].text
                    changeBackground(gridArray[position].text, gridArray[position].name)
                } catch (e: Exception) {
                    Logger.error(CLASS_NAME, e.message)
                }
            }
        })

        findViewById<RecyclerView>(R.id.chooseBgGridView).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.chooseBgGridView).adapter = gridAdapter
        findViewById<RecyclerView>(R.id.chooseBgGridView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.chooseBgGridView).addItemDecoration(spacing)

        findViewById<TextView>(R.id.openGalleryButton).setOnClickListener { galleryButtonHandler() }

        // "None" deletes this user's custom images, records "def", and rebuilds the grid so the
        // custom cell disappears.
        findViewById<FrameLayout>(R.id.noneButton).setOnClickListener {
            findViewById<ImageView>(R.id.noneBackCheck).setVisibility(View.VISIBLE)

            deleteCustomBg()
            changeBackground("def")
            backgroundVersionOnReceivers()
        }

        val isConnected = NotificationHelper.getInstance().networkService.isConnected
        // This first fill uses the id from the intent. refreshBackgrounds at the end repeats it
        // after `userJid` may have been replaced.
        gridArray.clear()
        val default = getDefaultThumbs()
        val custom = getCustomThumbForUser(userJid)
        if (custom != null) {
            gridArray.add(custom)
        }
        gridArray.addAll(default)
        gridAdapter.setItems(gridArray)
        findViewById<FrameLayout>(R.id.progressLayout)?.visibility = View.GONE

        // The extra button appears only in testing mode and applies "a007.jpg" directly.
        if (AppConstants.isTestingMode) {
            findViewById<TextView>(R.id.setAppDefaultButton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.setAppDefaultButton).setOnClickListener {
                findViewById<ImageView>(R.id.noneBackCheck).setVisibility(View.GONE)
                try {
                    changeBackground("a007.jpg")
                } catch (e: Exception) {
                    Logger.error(CLASS_NAME, e.message)
                }
            }
        }

        // With neither a conversation nor an id, the screen edits the app default. It stores the
        // display-name value that changeBackground checks for, which also becomes the custom
        // image's file name.
        if ((conversation == null) && TextUtils.isEmpty(userJid)) {
            userJid = AppUtils.getIdentityDisplayNameOrDefault("customBackground")
        }

        refreshBackgrounds()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The toolbar's up arrow simply closes the screen.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Request codes that tell the legacy picker's result apart from the document picker's.
     */
    companion object {
        private val RESULT_LOAD_IMAGE = 0x1
        private val GALLERY_KITKAT_INTENT_CALLED = 21233
    }

}
