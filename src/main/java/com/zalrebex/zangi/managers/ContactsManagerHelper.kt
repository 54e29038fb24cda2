/*
 * Holds shared selection state for the contact screens and builds avatar images for contact,
 * recent-call and contact-info data. The state is the current contact, conversation, recent-call
 * group, entry, item, id and avatar, kept in plain fields of a singleton object with matching
 * getters and setters and no locking. resolveAvatar tries image files on disk in a fixed order,
 * then a contact's own avatar, then profile thumbnails. If none decodes, it draws a round letter
 * tile from up to two initials. registerReceivers builds a broadcast receiver and a notification
 * observer, and both drop cached bitmaps for a number when its profile picture changes.
 */
package com.zalrebex.zangi.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.calc.ContactInfo
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.recent.GroupedRecentCall
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.sync.ContactLookup
import com.zalrebex.zangi.core.utils.sync.ContactNumberValidator
import com.zalrebex.zangi.items.ContactSelection
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.utils.LetterTileDrawer
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.UiHelper
import org.jsoup.internal.StringUtil

object ContactsManagerHelper {
    /**
     * Assigned only inside initBroadcastForUpdateSingleItem, which registerReceivers calls before
     * registering it. Reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var singleContactUpdateUIReceiver: BroadcastReceiver
    private var currentContact: Contact? = null
    private var currentConversation: Conversation? = null
    private var currentRecent: GroupedRecentCall? = null
    private var currentId: Int? = null
    private var contactsUpdating: Boolean = false
    private var currentItem: ContactSelection? = null
    private var currentEntry: ContactInfo? = null
    private var listLoaded: Boolean = false
    private var avatar: Bitmap? = null
    private var secondaryEntry: ContactInfo? = null
    /** The open contact's identifier, and whether its screen opens for editing. */
    var identifier: String? = null
    var editMode: Boolean = false
    /**
     * Matched against one character at a time, it succeeds for any character that is not a digit.
     * Paired with a not-a-letter test, it picks out a leading symbol. For example "#Ann" gives no
     * initials, while "7Ann" fails the pattern and keeps its letters.
     */
    private val nonDigitPattern = "[^0-9]*".toPattern()

    /**
     * The receiver's work runs on the background executor, not on the receiving thread. The
     * observer registration runs on the main thread: directly if already there, otherwise posted
     * to the main looper.
     */
    private fun initBroadcastForUpdateSingleItem() {
        singleContactUpdateUIReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                MainApplication.getBackgroundExecutor().execute {
                    // The same extra is read for all three registered actions, so a broadcast
                    // without a number does nothing.
                    val number = intent.getStringExtra("com.zalrebex.elloapp.PROFILE_PICTURE_USER_NUMBER")
                    if (!number.isNullOrEmpty()) {
                        Logger.d(ManagersLogTag.getTag().toString(), "initBroadcastForUpdateSingleItem number = $number")
                        val contact = ProfileService.getInstance().findProfile(number)
                        // Also true when no profile exists for the number, so the stored avatar is
                        // deleted in that case too.
                        if (contact?.img.isNullOrEmpty()) {
                            ZangiEngine.getInstance().profileService.deleteAvatar(number)
                        }
                        // The number is non-empty here, so the fallback to an empty key is never
                        // taken.
                        AvatarLoader.removeBitmap(number ?: "")
                        ZangiConversationManager.onProfileChanged(number)
                    }
                }
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeBitmapFromCache()
        } else {
            Handler(Looper.getMainLooper()).post { removeBitmapFromCache() }
        }
    }

    private fun removeBitmapFromCache() {
        // The payload is cast to String, which throws if another type is posted. The bitmap is
        // evicted under the raw id and again under the number parsed without a plus against the
        // identity zip code, so both cache keys are cleared.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.REMOVE_BITMAP_FROM_CACHE) { numberId ->
            AvatarLoader.removeBitmap(numberId as String)
            val number = AppUtils.parsePhoneNumberWithoutPlus(numberId, AppUtils.getIdentityZipCode(), true)
            if (number != null) {
                AvatarLoader.removeBitmap(number)
            }
        }
    }

    fun setContactsUpdating(updating: Boolean) {
        contactsUpdating = updating
    }

    fun setCurrentContact(contact: Contact?) {
        currentContact = contact
    }

    fun setCurrentItem(item: ContactSelection?) {
        currentItem = item
    }

    fun setCurrentRecent(recent: GroupedRecentCall?) {
        currentRecent = recent
    }

    fun setCurrentId(id: Int?) {
        currentId = id
    }

    /** Whether the chosen contact was opened from the recent calls list. */
    private var openedFromRecent = false

    fun setFromRecent(value: Boolean) {
        openedFromRecent = value
    }

    fun isFromRecent(): Boolean = openedFromRecent

    /**
     * Returns only what setAvatar stored; resolveAvatar neither reads nor writes this field.
     */
    fun getAvatar(): Bitmap? { return avatar }

    /**
     * Returns the bitmap, a flag and an empty string. The flag is false only when a letter tile
     * was drawn, and it is true both for a real image and for a null result. The third element is
     * always empty.
     */
    fun resolveAvatar(data: Any?, avatarSize: Int, tileSize: Int): Triple<Bitmap?, Boolean, String> {
        var avatarBitmap: Bitmap? = null
        // a single space stays when no branch decides on the letters
        var nameForLetters = " "
        // Seeds the tile drawing as a Long. It is set only by the recent-call and contact-info
        // branches and stays null otherwise.
        var lookupKey: String? = null
        when (data) {
            // With no data the letters are emptied, so the result is (null, true, "").
            null -> {
                nameForLetters = ""
            }
            is GroupedRecentCall -> {
                // Image files are tried only for numeric display numbers. The profile lookup below
                // runs even when the number is null or not numeric.
                if (data.displayNumber != null && UiHelper.isNumeric(data.displayNumber)) {
                    lookupKey = data.displayNumber.replace("+", "")
                    // The full avatar is tried first. If it decodes, it is rotated by the angle
                    // read from the same file. If not, the thumbnail is decoded and a download of
                    // the full avatar is requested, but not awaited, so this call may still return
                    // a thumbnail, a tile or null.
                    avatarBitmap = BitmapFactory.decodeFile(
                        ZangiEngine.getInstance().profileService
                            .getAvatarPath(data.displayNumber), BitmapFactory.Options())
                    if (avatarBitmap == null) {
                        avatarBitmap = BitmapFactory.decodeFile(
                            ZangiEngine.getInstance().profileService.getThumbnailPath(data.displayNumber)
                            , BitmapFactory.Options())
                        ZangiEngine.getInstance().profileService.downloadAvatar(data.displayNumber)
                    } else {
                        avatarBitmap = FileUtils.rotateBitmap(avatarBitmap,
                            FileUtils.getRotationAngle(ZangiEngine.getInstance().profileService
                                .getAvatarPath(data.displayNumber)))
                    }
                    if (avatarBitmap == null) {
                        // Looks up an address-book contact by the number without a plus or by the
                        // call's email. Its identifier is forced non-null.
                        val foundC = ContactLookup.findContact(
                            data.displayNumber.replace("+", ""), data.email)
                        if (foundC != null) {
                            avatarBitmap = avatarOf(foundC.identifire!!, avatarSize)
                        }
                    }
                }
                val profile = ZangiEngine.getInstance().profileService.findProfile(data.displayNumber)
                if (profile != null) {
                    // With both names set, initials come from the untrimmed first characters of
                    // the first and last name, for example "Ann" and "Lee" give "AL". They are
                    // empty when the trimmed first name starts with a symbol.
                    nameForLetters = when {
                        !TextUtils.isEmpty(profile.firstName) && !TextUtils.isEmpty(profile.lastName) -> {
                            val trimmedFirst = profile.firstName.trim()
                            if (!(trimmedFirst.isNotEmpty() && nonDigitPattern.matcher(trimmedFirst[0].toString()).matches() && !Character.isLetter(trimmedFirst[0]))) {
                                profile.firstName[0].toString() + profile.lastName[0].toString()
                            } else ""
                        }
                        !TextUtils.isEmpty(profile.firstName) -> {
                            if (!(profile.firstName.trim().isNotEmpty() && nonDigitPattern.matcher(profile.firstName.trim()[0].toString()).matches() && !Character.isLetter(profile.firstName.trim()[0])) && profile.firstName != " ") {
                                // The first name is split on single spaces. A second word adds its
                                // initial only if it starts with a letter. For example "Mary Ann"
                                // gives "MA" and "Mary 2" gives "M". A double space leaves an
                                // empty second word, so "Mary  Ann" gives "M".
                                val all = profile.firstName.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (all.isNotEmpty()) {
                                    if (all.size > 1 && !TextUtils.isEmpty(all[1])) {
                                        if (Character.isLetter(all[1][0])) all[0][0].toString() + all[1][0].toString() else all[0][0].toString()
                                    } else all[0][0].toString()
                                } else ""
                            } else ""
                        }
                        else -> ""
                    }
                    // Without an image so far, the profile thumbnail is used when the profile has
                    // an image. Otherwise a profile refresh is requested and this call goes on
                    // without it.
                    if (avatarBitmap == null) {
                        if (profile.img != null && profile.img.isNotEmpty()) {
                            avatarBitmap = BitmapFactory.decodeFile(
                                ZangiEngine.getInstance().profileService
                                    .getThumbnailPath(profile.key), BitmapFactory.Options())
                        } else {
                            ZangiEngine.getInstance().profileService.requestProfile(profile.key, true)
                        }
                    }
                } else {
                    nameForLetters = ""
                }
            }
            is Contact -> {
                // For each number, the avatar file keyed by its full number is tried, then the
                // thumbnail keyed by the contact's suffix, which is the same path on every pass.
                // The loop stops at the first bitmap that decodes, and an empty number list skips
                // it.
                for (number in data.getContactNumbers()) {
                    avatarBitmap = BitmapFactory.decodeFile(
                        ZangiEngine.getInstance().profileService
                            .getAvatarPath(number.fullNumber), BitmapFactory.Options())
                    if (avatarBitmap == null) {
                        avatarBitmap = BitmapFactory.decodeFile(
                            ZangiEngine.getInstance().profileService.getThumbnailPath(data.ppUriSuffix)
                            , BitmapFactory.Options())
                    } else {
                        avatarBitmap = FileUtils.rotateBitmap(avatarBitmap, FileUtils.getRotationAngle(
                            ZangiEngine.getInstance().profileService
                                .getAvatarPath(number.fullNumber)))
                    }
                    if (avatarBitmap != null) break
                }
                // Starting from empty means a contact whose branches below set nothing gets no
                // tile.
                nameForLetters = ""
                if (avatarBitmap == null) {
                    val suffix = data.ppUriSuffix ?: ""
                    avatarBitmap = data.getAvatar(avatarSize)
                    if (avatarBitmap == null) {
                        // This branch is taken when at least one of first and last name is empty.
                        // The else branch at the end handles both being present.
                        if (TextUtils.isEmpty(data.firstName) || TextUtils.isEmpty(data.lastName)) {
                            // getName is forced non-null here and in the next lines.
                            if (!TextUtils.isEmpty(data.firstName) &&
                                !ContactNumberValidator.isNumber(data.getName()!!.replace("+", ""))) {
                                val trimmedFirst = data.firstName!!.trim()
                                val trimmedName = data.getName()!!.trim()
                                // Initials are skipped when the trimmed first name starts with a
                                // non-digit and the trimmed full name starts with a non-letter.
                                // Otherwise they come from the full name's words, for example
                                // "John Smith" gives "JS" and "John 3" gives "J".
                                if (!(trimmedFirst.isNotEmpty() && trimmedName.isNotEmpty() &&
                                            nonDigitPattern.matcher(trimmedFirst[0].toString()).matches() &&
                                            !Character.isLetter(trimmedName[0]))) {
                                    val gen = data.getName()?.trim()?.split(" ".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                    if (!gen.isNullOrEmpty()) {
                                        nameForLetters = if (!TextUtils.isEmpty(gen[0])) gen[0][0].toString() else ""
                                        if (gen.size > 1 && !TextUtils.isEmpty(gen[1]) && Character.isLetter(gen[1][0])) {
                                            nameForLetters += gen[1][0].toString()
                                        }
                                    }
                                }
                            } else if (ContactNumberValidator.isNumber(data.getDisplayNameWithoutNumber().replace("+", ""))) {
                                // When the parsed number contains the contact's suffix, letters
                                // and possibly a thumbnail come from the profile found by that
                                // suffix. Otherwise the letters are the display name's first
                                // character.
                                val letters = AppUtils.parsePhoneNumberWithoutPlus(data.getDisplayNameWithoutNumber(), AppUtils.getIdentityZipCode(), false)
                                nameForLetters =
                                    if (!TextUtils.isEmpty(letters) && !TextUtils.isEmpty(suffix)) {
                                        if (letters!!.contains(suffix)) {
                                            val profile2 =
                                                if (!TextUtils.isEmpty(suffix)) {
                                                    ZangiEngine.getInstance().profileService.findProfile(suffix)
                                                } else null
                                            if (profile2 != null) {
                                                // Decoding the thumbnail here sets the bitmap, which
                                                // then wins over the letters computed next; the tile
                                                // is drawn only when the bitmap stays null.
                                                if (profile2.img == null || profile2.img.isEmpty()) ZangiEngine.getInstance().profileService.requestProfile(profile2.key, true) else
                                                    avatarBitmap = BitmapFactory.decodeFile(
                                                        ZangiEngine.getInstance().profileService.getThumbnailPath(profile2.key), BitmapFactory.Options())

                                                var initials = if (!TextUtils.isEmpty(profile2.firstName) &&
                                                    (!(profile2.firstName.trim().isNotEmpty() &&
                                                            nonDigitPattern.matcher(profile2.firstName.trim()[0].toString()).matches() &&
                                                            !Character.isLetter(profile2.firstName.trim()[0])))) {
                                                    profile2.firstName[0].toString()
                                                } else ""
                                                // The last-name initial is added only when it is a
                                                // letter, so a profile with just a first name gives
                                                // one letter.
                                                if (!TextUtils.isEmpty(profile2.lastName) && Character.isLetter(profile2.lastName!![0])) {
                                                    initials += profile2.lastName[0].toString()
                                                }
                                                initials
                                            } else ""
                                        } else data.getDisplayNameWithoutNumber()[0].toString()
                                    } else data.getDisplayNameWithoutNumber()[0].toString()
                            }
                        } else {
                            // With both names present, a trimmed first name starting with a symbol
                            // leaves the letters empty. Otherwise "Ann" and "Lee" give "AL", and
                            // "Ann" and "5th" give "A" because the trimmed last name must start
                            // with a letter.
                            if (!(data.firstName!!.trim().isNotEmpty() &&
                                        nonDigitPattern.matcher(data.firstName!!.trim()[0].toString()).matches() &&
                                        !Character.isLetter(data.firstName!!.trim()[0]))) {
                                val lastName = data.lastName ?: ""
                                val firstName = data.firstName ?: ""
                                nameForLetters =
                                    if (lastName.trim().isEmpty() || !Character.isLetter(lastName.trim()[0]))
                                        firstName[0].toString()
                                    else
                                        firstName[0].toString() + lastName[0].toString()
                            }
                        }
                    }
                }
            }
            is ContactInfo -> {
                if (!TextUtils.isEmpty(data.phone)) {
                    // Any tag other than the empty string is used, including null. With an empty
                    // tag, the phone is used if it is all digits, else null.
                    lookupKey = if (data.tag != "") data.tag else if (StringUtil.isNumeric(data.phone)) data.phone else null
                    // A contact found by the key supplies a suffix. Its avatar is tried first and
                    // rotated, then its thumbnail, with a download requested for the avatar.
                    avatarBitmap = ZangiEngine.getInstance().contactService.findContact(lookupKey)?.let { contact ->
                        if (contact.ppUriSuffix != null) {
                            val bmp = BitmapFactory.decodeFile(
                                ZangiEngine.getInstance().profileService.getAvatarPath(contact.ppUriSuffix), BitmapFactory.Options())
                            if (bmp == null) {
                                val decoded = BitmapFactory.decodeFile(
                                    ZangiEngine.getInstance().profileService.getThumbnailPath(contact.ppUriSuffix), BitmapFactory.Options())
                                ZangiEngine.getInstance().profileService.downloadAvatar(contact.ppUriSuffix)
                                decoded
                            } else FileUtils.rotateBitmap(bmp, FileUtils.getRotationAngle(
                                ZangiEngine.getInstance().profileService.getAvatarPath(contact.ppUriSuffix)))
                        } else null
                    }
                    // With no image from the contact, the same avatar-then-thumbnail order is
                    // repeated with files keyed by the phone itself.
                    if (avatarBitmap == null) {
                        val bmp0 = BitmapFactory.decodeFile(
                            ZangiEngine.getInstance().profileService.getAvatarPath(data.phone), BitmapFactory.Options())
                        avatarBitmap = if (bmp0 == null) {
                            val decoded = BitmapFactory.decodeFile(
                                ZangiEngine.getInstance().profileService.getThumbnailPath(data.phone), BitmapFactory.Options())
                            ZangiEngine.getInstance().profileService.downloadAvatar(data.phone)
                            decoded
                        } else FileUtils.rotateBitmap(bmp0, FileUtils.getRotationAngle(
                            ZangiEngine.getInstance().profileService.getAvatarPath(data.phone)))
                    }
                }
                // The profile lookup runs even when the phone is empty and no image was tried.
                val profile = ZangiEngine.getInstance().profileService.findProfile(data.phone)
                if (profile != null) {
                    nameForLetters = when {
                        !TextUtils.isEmpty(profile.firstName) && !TextUtils.isEmpty(profile.lastName) ->
                            if (!(profile.firstName.trim().isNotEmpty() &&
                                        nonDigitPattern.matcher(profile.firstName.trim()[0].toString()).matches() &&
                                        !Character.isLetter(profile.firstName.trim()[0]))) {
                                // Both checks use untrimmed first characters. A last name starting
                                // with a non-letter gives only the first initial.
                                if (!Character.isLetter(profile.lastName[0]))
                                    profile.firstName[0].toString()
                                else profile.firstName[0].toString() + profile.lastName[0].toString()
                            } else ""
                        !TextUtils.isEmpty(profile.firstName) -> {
                            if (profile.firstName.trim().isNotEmpty() && (!(profile.firstName.trim().isNotEmpty() &&
                                        nonDigitPattern.matcher(profile.firstName.trim()[0].toString()).matches() &&
                                        !Character.isLetter(profile.firstName.trim()[0])))) {
                                // Same single-space split as in the recent-call branch: "Mary Ann"
                                // gives "MA", and a second word starting with a non-letter is
                                // dropped.
                                val all = profile.firstName.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (all.isNotEmpty()) {
                                    var initials = all[0][0].toString()
                                    if (all.size > 1 && !TextUtils.isEmpty(all[1]) && Character.isLetter(all[1][0])) {
                                        initials += all[1][0].toString()
                                    }
                                    initials
                                } else ""
                            } else ""
                        }
                        else -> ""
                    }
                    // Same thumbnail-or-refresh step as for recent calls, keyed by the profile
                    // key.
                    if (avatarBitmap == null) {
                        if (profile.img != null && profile.img.isNotEmpty()) {
                            avatarBitmap = BitmapFactory.decodeFile(
                                ZangiEngine.getInstance().profileService.getThumbnailPath(profile.key), BitmapFactory.Options())
                        } else {
                            ZangiEngine.getInstance().profileService.requestProfile(profile.key, true)
                        }
                    }
                } else if (!TextUtils.isEmpty(data.email)) {
                    // With no profile, the letters come from the entry's own email. An email has
                    // no spaces, so it gives one letter. A trimmed email
                    // starting with a symbol leaves the letters unset, at the single-space
                    // default.
                    if (data.email!!.trim().isNotEmpty()) {
                        if (!(nonDigitPattern.matcher(data.email!!.trim()[0].toString()).matches() &&
                                    !Character.isLetter(data.email!!.trim()[0]))) {
                            val all = data.email!!.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            nameForLetters = if (all.isNotEmpty()) {
                                var initials = all[0][0].toString()
                                if (all.size > 1 && !TextUtils.isEmpty(all[1]) && Character.isLetter(all[1][0])) {
                                    initials += all[1][0].toString()
                                }
                                initials
                            } else ""
                        }
                    } else {
                        nameForLetters = ""
                    }
                } else {
                    nameForLetters = ""
                }
            }
            else -> {
                // Any other data type yields no image and no letters, so (null, true, "") is
                // returned.
                nameForLetters = ""
                avatarBitmap = null
            }
        }
        // A single-space name is not empty here, so it still produces a tile.
        if (avatarBitmap == null && !TextUtils.isEmpty(nameForLetters)) {
            // The key becomes the tile seed when it parses as a Long, for example "37455" gives
            // 37455. A null or non-numeric key, such as a tag with letters, gives 0. Both the tile
            // and its circular crop are forced non-null.
            val letters = LetterTileDrawer(MainApplication.getMainContext(), true).getLetterTile(nameForLetters, (lookupKey?.toLongOrNull() ?: 0L), tileSize)
            return Triple(UiHelper.toCircleBitmapNoScale(letters!!)!!, false, "")
        }
        return Triple(avatarBitmap, true, "")
    }

    /**
     * Returns null when no contact matches the identifier.
     */
    fun avatarOf(identifier: String, size: Int): Bitmap? {
        return ZangiEngine.getInstance().contactService.findContact(identifier)?.getAvatar(size)
    }

    fun findContactByNumber(number: String?): Contact? {
        return ZangiEngine.getInstance().contactService.findContact(number)
    }


    /**
     * Matching is exact string equality against each entry's email, number, full number or E.164
     * number, so "+1555" does not match a stored "1555". A null or empty target returns null
     * without scanning.
     */
    fun findContactByAnyNumber(target: String?): Contact? {
        if (target.isNullOrEmpty()) return null
        fun Contact.matchesNumber(target: String?): Boolean {
            return getContactNumbers().any {
                it.email == target || it.number == target || it.fullNumber == target || it.e164Number == target
            }
        }

        // The contact list is scanned while holding the lock object that ContactLookup exposes,
        // and the first contact that matches is returned.
        synchronized(ContactLookup.getLock()) {
            return ZangiEngine.getInstance().contactService.getContacts().firstOrNull { it.matchesNumber(target) }
        }
    }

    fun getCurrentEntry(): ContactInfo? {
        return currentEntry
    }

    fun getSecondaryEntry(): ContactInfo? {
        return secondaryEntry
    }

    fun ignoreNumberChange(original: String?) {
    }

    fun getCurrentConversation(): Conversation? {
        return currentConversation
    }

    fun isListLoaded(): Boolean {
        return listLoaded
    }

    /**
     * A null list gives a new empty list. Otherwise the non-empty emails are kept in list order.
     */
    fun getContactEmails(numbers: List<ContactNumber>?): List<String> {
        return if (numbers == null)
         ArrayList()
        else {
            numbers.filter { !it.email.isNullOrEmpty() }
                .map { it.email!! }
        }
    }

    /**
     * Only entries without an email contribute a full number, so an entry with both goes to
     * getContactEmails alone. For example, an email entry "a@b" and a number entry "+1" split into
     * ["a@b"] and ["+1"].
     */
    fun getContactFullNumbers(numbers: List<ContactNumber>?): List<String> {
        return if (numbers == null) ArrayList()
        else numbers.filter { it.email.isNullOrEmpty() && !it.fullNumber.isNullOrEmpty() }
            .map { it.fullNumber!! }
    }

    fun getCurrentItem(): ContactSelection? {
        return currentItem
    }

    fun getCurrentContact(): Contact? {
        return currentContact
    }

    fun getCurrentRecent(): GroupedRecentCall? {
        return currentRecent
    }

    fun getCurrentId(): Int? {
        return currentId
    }

    /**
     * The receiver is built first because the lateinit field must be set before it is passed in.
     * From API 33 on it is registered as not exported. Each call builds and registers a new
     * receiver and adds another observer.
     */
    fun registerReceivers() {
        initBroadcastForUpdateSingleItem()
        val intFilter = IntentFilter()
        intFilter.addAction("com.zalrebex.elloapp.PROFILE_PICTURE_INTENT")
        intFilter.addAction("com.zalrebex.elloapp.updateContactAfterNativeChange")
        intFilter.addAction("com.zalrebex.elloapp.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MainApplication.getMainContext().registerReceiver(singleContactUpdateUIReceiver, IntentFilter(intFilter), Context.RECEIVER_NOT_EXPORTED)
        } else {
            MainApplication.getMainContext().registerReceiver(singleContactUpdateUIReceiver, IntentFilter(intFilter))
        }
    }

    fun isContactsUpdating(): Boolean {
        return contactsUpdating
    }

    fun setListLoaded(loaded: Boolean) {
        listLoaded = loaded
    }

    fun setAvatar(bitmap: Bitmap?) {
        avatar = bitmap
    }

    fun setCurrentEntry(entry: ContactInfo?) {
        currentEntry = entry
    }

    fun setSecondaryEntry(entry: ContactInfo?) {
        secondaryEntry = entry
    }

    fun setCurrentConversation(conversation: Conversation?) {
        currentConversation = conversation
    }

    /**
     * Clears only the entry, contact, conversation and recent group, and turns off the updating
     * flag. Item, id, secondary entry, avatar, list-loaded, from-recent, identifier and edit mode
     * keep their values.
     */
    fun reset() {
        currentEntry = null
        currentContact = null
        currentConversation = null
        currentRecent = null
        contactsUpdating = false
    }
}
