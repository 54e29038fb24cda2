/*
 * Maps avatar size tiers to pixel sizes, letter text sizes and file names, and clears a contact's
 * avatar from disk and from the bitmap cache. The pixel sizes are converted from dp once, when the
 * object is first accessed. Cache keys are the contact key followed by the tier's pixel size.
 * Files live under the profile image directory in Contacts/<key>/<name>.png, one per tier.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.DimensionUtils
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier

import java.io.File

object AvatarManager {
    /**
     * Pixel values come from 40, 50 and 57 dp for the avatar tiers and from 14 and 19 dp for
     * letter text, using the application context, so that context must exist before AvatarManager
     * is first touched.
     */
    val CONTACT_AVATAR_SIZE_SMALL = DimensionUtils.dpToPx(40, MainApplication.context)
    val CONTACT_AVATAR_SIZE_MIDDLE = DimensionUtils.dpToPx(50, MainApplication.context)
    val CONTACT_AVATAR_SIZE_BIG = DimensionUtils.dpToPx(57, MainApplication.context)
    val CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE = DimensionUtils.dpToPx(14, MainApplication.context)
    val CONTACT_LETTER_TEXT_BIG = DimensionUtils.dpToPx(19, MainApplication.context)

    fun getAvatarExtansionName(sizeType: AvatarSizeType): String {
        return when (sizeType) {
            AvatarSizeType.SMALL -> {
                "avatar_small"
            }
            AvatarSizeType.MIDDLE -> {
                "avatar_middle"
            }
            AvatarSizeType.BIG -> {
                "avatar_big"
            }
        }
    }

    fun getAvatarSize(sizeType: AvatarSizeType): Int {
        return when (sizeType) {
            AvatarSizeType.SMALL -> {
                CONTACT_AVATAR_SIZE_SMALL
            }
            AvatarSizeType.MIDDLE -> {
                CONTACT_AVATAR_SIZE_MIDDLE
            }
            AvatarSizeType.BIG -> {
                CONTACT_AVATAR_SIZE_BIG
            }
        }
    }

    fun getContactsAvatarDir(key: String, sizeType: AvatarSizeType): String? {
      // The directory string is joined without adding a separator, so profileImageDir must end
      // with one; for key "abc" and BIG the result is profileImageDir +
      // "Contacts/abc/avatar_big.png".
      return "${StoragePaths.instance.profileImageDir}Contacts/$key/${getAvatarExtansionName(sizeType)}.png"
    }

    /**
     * SMALL and MIDDLE share one letter size, and only BIG uses the larger one.
     */
    fun getLetterSize(sizeType: AvatarSizeType): Int {
        return when (sizeType) {
            AvatarSizeType.SMALL -> {
                CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            }
            AvatarSizeType.MIDDLE -> {
                CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            }
            AvatarSizeType.BIG -> {
                CONTACT_LETTER_TEXT_BIG
            }
        }
    }

    fun removeAvatarFromCachManager(key: String?) {
        if (key == null) return
        // Each key is the contact key plus the tier's pixel size as text; for example, if SMALL
        // were 80 px, key "abc" would clear the entry "abc80".
        BitmapCache.removeBitmap(key + getAvatarSize(AvatarSizeType.SMALL))
        BitmapCache.removeBitmap(key + getAvatarSize(AvatarSizeType.BIG))
        BitmapCache.removeBitmap(key + getAvatarSize(AvatarSizeType.MIDDLE))
    }

    fun removeAvatarFromStorage(key: String?) {
        if (key == null) return
        // The result of each delete is ignored, so a file that is already missing is simply
        // skipped.
        File(getContactsAvatarDir(key, AvatarSizeType.BIG)).delete()
        File(getContactsAvatarDir(key, AvatarSizeType.MIDDLE)).delete()
        File(getContactsAvatarDir(key, AvatarSizeType.SMALL)).delete()
    }

    fun removeContactAvatarForRecalculate(key: String?) {
        if (key == null) return
        removeAvatarFromStorage(key)
        removeAvatarFromCachManager(key)
    }

    /**
     * Clears avatars stored under remoteUser and also under the identifire of the contact that
     * ContactChangeNotifier finds for it, so both key forms are cleared; a null remoteUser does
     * nothing.
     */
    fun removeProfileImageCache(remoteUser: String?, username: String? = null) {
        remoteUser?.let {
            removeAvatarFromStorage(it)
            removeAvatarFromCachManager(it)
            val contact = ContactChangeNotifier.instance.findContact(it, username)
            contact?.identifire?.let {
                removeAvatarFromStorage(it)
                removeAvatarFromCachManager(it)
            }
        }
    }
}
