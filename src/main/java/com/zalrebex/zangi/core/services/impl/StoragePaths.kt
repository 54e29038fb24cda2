/*
 * Keeps the app's storage folder paths in one shared object and maps media types to path
 * resolvers. initDirectories must run first: it derives every folder path from one root and
 * creates the resolvers, and until then reading any lateinit path or resolving a media path throws
 * UninitializedPropertyAccessException. The many getters and the nested FileStorageHelper only
 * return those stored strings under different names for Java and Kotlin callers. getMessagePath,
 * getMessagePathById and getPathByType pick a resolver by MediaType through getPathProvider and
 * return an empty string when there is no input or no resolver.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.messagetype.AnimationPathResolver
import com.zalrebex.zangi.core.utils.messagetype.ContactAvatarPathResolver
import com.zalrebex.zangi.core.utils.messagetype.FileMessagePathResolver
import com.zalrebex.zangi.core.utils.messagetype.ImagePathResolver
import com.zalrebex.zangi.core.utils.messagetype.MediaPathResolver
import com.zalrebex.zangi.core.utils.messagetype.MediaType
import com.zalrebex.zangi.core.utils.messagetype.TempAnimationPathResolver
import com.zalrebex.zangi.core.utils.messagetype.ThumbnailPathResolver
import com.zalrebex.zangi.core.utils.messagetype.VideoPathResolver
import com.zalrebex.zangi.core.utils.messagetype.VoicePathResolver
import java.io.File

object StoragePaths {

    /**
     * Set only by initDirectories. ZANGI_DIR has no trailing slash, while every folder derived
     * from it ends with one, so callers can append a file name directly.
     */
    lateinit var ZANGI_DIR: String
    lateinit var TEMP_DIR: String
    lateinit var CACHE_DIR: String
    lateinit var INCOMING_DIR: String
    lateinit var INCOMING_DIR_HIDDEN: String
    lateinit var STICKERS_DIR: String
    lateinit var ANIMATIONS_DIR: String
    lateinit var RECORD_DIR: String
    lateinit var LINK_IMAGE_DIR: String
    lateinit var PROFILE_IMAGE_DIR: String
    lateinit var GROUP_CHAT_DIR: String
    lateinit var IMAGES_DIR: String
    lateinit var BACKGROUNDS_DIR: String
    lateinit var STICK_DIR: String
    lateinit var THUMB_BACKGROUNDS_DIR: String
    lateinit var CUSTOM_THUMB_DIR: String
    lateinit var BIN: String

    /**
     * Resolvers chosen by getPathProvider; each initDirectories call replaces them with new
     * instances.
     */
    private lateinit var filePath: MediaPathResolver
    private lateinit var voicePath: MediaPathResolver
    private lateinit var imagePath: MediaPathResolver
    private lateinit var videoPath: MediaPathResolver
    private lateinit var gifPath: MediaPathResolver
    private lateinit var gifTempPath: MediaPathResolver
    private lateinit var thumnailPath: MediaPathResolver
    private lateinit var contactAvatarPath: MediaPathResolver

    /**
     * Java code reaches this object as StoragePaths.instance, Kotlin code also as Instance.
     */
    @JvmField
    val instance: StoragePaths = this

    @JvmField
    val Instance: StoragePaths = this

    /**
     * Returns the object itself, like the two fields above, for callers that expect a getter
     * method.
     */
    fun getInstance(): StoragePaths = this

    /**
     * Holds its initial value until initDirectories copies BACKGROUNDS_DIR into it, so unlike the
     * lateinit fields it can be read early without throwing.
     */
    @JvmField
    var backgroundsDir: String = ""

    val zangiDir: String
        get() = ZANGI_DIR

    val zangiDirCopy: String
        get() = ZANGI_DIR

    val cacheDir: String
        get() = CACHE_DIR

    /**
     * The getter is renamed because its default JVM name, getTempDirCopy, would clash with the
     * explicit function of that name below.
     */
    @get:JvmName("tempDirCopyPath")
    val tempDirCopy: String
        get() = TEMP_DIR

    fun getTempDirCopy(): String = TEMP_DIR

    /**
     * Renamed for the same reason: the default getter name would clash with getGroupChatDir below.
     */
    @get:JvmName("groupChatDirPath")
    val groupChatDir: String
        get() = GROUP_CHAT_DIR

    fun getGroupChatDir(): String = GROUP_CHAT_DIR

    val incomingDir: String
        get() = INCOMING_DIR

    val incomingDirCopy: String
        get() = INCOMING_DIR

    val incomingDirHidden: String
        get() = INCOMING_DIR_HIDDEN

    val incomingDirHiddenCopy: String
        get() = INCOMING_DIR_HIDDEN

    val linkImageDir: String
        get() = LINK_IMAGE_DIR

    val profileImageDir: String
        get() = PROFILE_IMAGE_DIR

    fun getRootPath(): String = ZANGI_DIR

    fun getAppDirectory(): String = ZANGI_DIR

    /**
     * Uses the app's internal files folder instead of ZANGI_DIR, so it does not depend on
     * initDirectories, only on the main context being available.
     */
    fun getPrivateDirPath(): String = MainApplication.getMainContext().filesDir.absolutePath + "/"

    fun getTempDir(): String = TEMP_DIR

    fun getTempDirectoryPath(): String = TEMP_DIR

    fun getFilesDirPath(): String = INCOMING_DIR

    fun getReceivedDir(): String = INCOMING_DIR

    fun getStickersDir(): String = STICKERS_DIR

    fun getStickDir(): String = STICK_DIR

    fun getRecordDir(): String = RECORD_DIR

    fun getVoiceDir(): String = RECORD_DIR

    fun getProfilesDirectory(): String = PROFILE_IMAGE_DIR

    fun getImagesDir(): String = IMAGES_DIR

    fun getThumbBackgroundsDir(): String = THUMB_BACKGROUNDS_DIR

    fun getCustomThumbDir(): String = CUSTOM_THUMB_DIR

    fun getBinDir(): String = BIN

    /**
     * The same folders for the code that names them through FileStorageHelper.
     */
    object FileStorageHelper {
        /**
         * Each helper reads the outer object's lateinit fields, so the initDirectories
         * precondition applies here too. For example, getStorageDirectory returns the record
         * folder and getThumbnailsDir returns the temp folder.
         */
        @JvmStatic
        fun getStorageDirectory(): String = RECORD_DIR

        @JvmStatic
        fun getStorageDir(): String = GROUP_CHAT_DIR

        @JvmStatic
        fun getGifsDir(): String = ANIMATIONS_DIR

        @JvmStatic
        fun getThumbnailsDir(): String = TEMP_DIR

        @JvmStatic
        fun getStickersPath(): String = STICKERS_DIR

        @JvmStatic
        fun getTempDir(): String = TEMP_DIR

        @JvmStatic
        fun getTempDirCopy(): String = TEMP_DIR

        @JvmStatic
        fun getZangiDirCopy(): String = ZANGI_DIR

        @JvmStatic
        fun getFilesDirPath(): String = INCOMING_DIR

        @JvmStatic
        fun getIncomingDirCopy(): String = INCOMING_DIR

        @JvmStatic
        fun getIncomingDirHidden(): String = INCOMING_DIR_HIDDEN

        @JvmStatic
        fun getThumbBackgroundsDir(): String = THUMB_BACKGROUNDS_DIR

        @JvmStatic
        fun getCustomThumbDir(): String = CUSTOM_THUMB_DIR

        /**
         * Delegates to the outer getPathByType, so a null file name also yields an empty string
         * here.
         */
        @JvmStatic
        fun getPathByType(fileName: String?, type: MediaType): String = StoragePaths.getPathByType(fileName, type)

        /**
         * True when a file is at the path and holds at least one byte.
         */
        @JvmStatic
        fun hasNonEmptyFile(path: String): Boolean {
            // exists() is checked first, so length() is only read for a path that is present.
            val file = File(path)
            return file.exists() && file.length() > 0
        }
    }

    fun getIncomingFilesDir(): String = INCOMING_DIR

    fun getHiddenIncomingFilesDir(): String = INCOMING_DIR_HIDDEN

    // Builds every storage directory path below the given root (or the app's default external files dir).
    fun initDirectories(rootDir: String? = null) {
        // Without a root argument, the path is built from the application's package name under the
        // external storage Android/data files area.
        val root = rootDir ?: "/storage/emulated/0/Android/data/${MainApplication.getMainContext().packageName}/files/zangi"
        ZANGI_DIR = root
        // Worked example: root "/x/zangi" gives TEMP_DIR "/x/zangi/.temp/" and IMAGES_DIR
        // "/x/zangi/.images/".
        TEMP_DIR = "$ZANGI_DIR/.temp/"
        CACHE_DIR = "$ZANGI_DIR/.cache/"
        INCOMING_DIR = "$ZANGI_DIR/ElloApp Files/"
        INCOMING_DIR_HIDDEN = "$ZANGI_DIR/.ElloApp Files/"
        STICKERS_DIR = "$ZANGI_DIR/.stickers/"
        ANIMATIONS_DIR = "$ZANGI_DIR/.animations/"
        RECORD_DIR = "$ZANGI_DIR/.audiorecord/"
        LINK_IMAGE_DIR = "$ZANGI_DIR/.linktumb/"
        PROFILE_IMAGE_DIR = "$ZANGI_DIR/.profilepicture/"
        GROUP_CHAT_DIR = "$ZANGI_DIR/.groupchat/"
        STICK_DIR = "$ZANGI_DIR/.images/.stickers/"
        IMAGES_DIR = "$ZANGI_DIR/.images/"
        BACKGROUNDS_DIR = "$ZANGI_DIR/.images/.backgrounds/"
        // Keeps the @JvmField copy in step with BACKGROUNDS_DIR each time the paths are rebuilt.
        backgroundsDir = BACKGROUNDS_DIR
        THUMB_BACKGROUNDS_DIR = "$ZANGI_DIR/.images/.backgrounds/.thumbs/"
        // Built from THUMB_BACKGROUNDS_DIR, which already ends in a slash; with root "/x/zangi"
        // this gives "/x/zangi/.images/.backgrounds/.thumbs/.custom/".
        CUSTOM_THUMB_DIR = "${THUMB_BACKGROUNDS_DIR}.custom/"
        BIN = "$ZANGI_DIR/.bin/"

        // Created after all paths are set. Calling initDirectories again rebuilds both the paths
        // and the resolvers from the new root.
        filePath = FileMessagePathResolver()
        voicePath = VoicePathResolver()
        imagePath = ImagePathResolver()
        videoPath = VideoPathResolver()
        gifPath = AnimationPathResolver()
        gifTempPath = TempAnimationPathResolver()
        thumnailPath = ThumbnailPathResolver()
        contactAvatarPath = ContactAvatarPathResolver()
    }

    /**
     * MediaType.fromMessage decides the type, and the matching resolver builds the path from the
     * whole message. A type with no resolver gives an empty string.
     */
    fun getMessagePath(message: ZangiMessage?): String {
        val type = MediaType.fromMessage(message)
        return getPathProvider(type)?.resolveMessagePath(message) ?: ""
    }

    /**
     * A null id returns an empty string without touching the chat database.
     */
    fun getMessagePathById(clientId: String?): String {
        if (clientId == null) return ""
        // Whatever getMsgById returns is passed on unchanged to getMessagePath.
        val db = ZangiEngine.getInstance().chatDatabase
        return getMessagePath(db.getMsgById(clientId))
    }

    /**
     * A null file name returns an empty string before any resolver is looked up. Otherwise the
     * resolver builds the path from the file name alone.
     */
    fun getPathByType(fileName: String?, type: MediaType): String {
        if (fileName == null) return ""
        return getPathProvider(type)?.resolvePath(fileName) ?: ""
    }

    /**
     * Any MediaType not listed maps to null, which every caller turns into an empty string.
     */
    private fun getPathProvider(type: MediaType): MediaPathResolver? = when (type) {
        MediaType.file -> filePath
        MediaType.voice -> voicePath
        MediaType.image -> imagePath
        MediaType.video -> videoPath
        MediaType.gif -> gifPath
        MediaType.gifTemp -> gifTempPath
        MediaType.thumbnail -> thumnailPath
        MediaType.contactAvatar -> contactAvatarPath
        else -> null
    }
}
