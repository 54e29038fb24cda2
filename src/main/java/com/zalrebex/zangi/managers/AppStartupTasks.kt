/*
 * Runs the app's one-time startup maintenance and a separate contact re-sync, with each step gated
 * by a boolean read from the configuration service through NotificationHelper. runStartupTasks
 * calls five tasks in a fixed order. Stale-file cleanup and the notification-channel reset run on
 * the calling thread, contact import goes through runOffMainThread, and the two file copies each
 * start a new Thread. Flags that default to true are written false once their task ends, and the
 * two location flags default to false and are written true, so a task repeats on every launch
 * until its flag is written. Contact import reads the raw contacts and numbers tables into nested
 * maps, deletes those rows and stores them again through the storage service.
 */
package com.zalrebex.zangi.managers

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Environment
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.zangi.core.filemanager.FileManager
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ContactsSyncService
import com.zalrebex.zangi.core.services.impl.StoragePaths.FileStorageHelper
import com.zalrebex.zangi.core.services.impl.ImportContactsManager
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.runOffMainThread
import java.io.File

/**
 * Runs one-shot startup tasks (cleanup, contact import, file migrations).
 * Each task is guarded by a stored flag so it only runs while that flag
 * says it is still pending.
 */
object AppStartupTasks {

    // ── public entry points ──────────────────────────────────────────────────

    fun runStartupTasks() {
        // The first two tasks run their file and preference work on the caller's thread before the
        // background tasks are started, so this call blocks for as long as the file cleanup takes.
        clearStaleFiles()
        importContactsIfNeeded()
        startBackgroundFileSync()
        startExternalStorageSetup()
        // Notification channels exist only from Android O (API 26), so the channel reset is
        // skipped entirely on older devices and its flag stays pending there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            clearNotificationChannels()
        }
    }

    /**
     * Re-syncs contacts and checks the contact permission; not part of the
     * startup one-shot tasks.
     */
    fun checkPermissionsAndSync() {
        // Re-sync runs before the permission check, and each step reads its own flag, so either
        // can finish on a call where the other does nothing.
        syncContactsIfAllowed()
        checkContactPermission()
    }

    // ── individual tasks ─────────────────────────────────────────────────────

    private fun clearNotificationChannels() {
        // The whole reset runs on the caller's thread and at most once, because the flag is
        // written false at the end of this block.
        if (notificationChannelsPending) {
            val manager = SystemServiceManager
            // Seven channel constants are passed to checkAllChannelsToDelete, one call each.
            manager.checkAllChannelsToDelete(manager.IN_CALL_NOTIFICATION)
            manager.checkAllChannelsToDelete(manager.IN_CALL_NOTIFICATION_FOR_GROUND)
            manager.checkAllChannelsToDelete(manager.IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND)
            manager.checkAllChannelsToDelete(manager.SMS_NOTIFICATION)
            manager.checkAllChannelsToDelete(manager.OFFLINE_SMS_NOTIFICATION)
            manager.checkAllChannelsToDelete(manager.GROUP_NOTIFICATION)
            manager.checkAllChannelsToDelete(manager.MISSESD_CALL_NOTIFICATION)
            val sp = MainApplication.getMainContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE)
            val editor = sp.edit()
            // SharedPreferences applies clear() before any put in the same editor, whatever the
            // call order, so the six existence flags written below survive the wipe of the
            // NOTIFICATION file.
            editor.clear()
            editor.putBoolean("SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
            editor.putBoolean("GROUP_SMS_NOTIFICATION_CHANEL_CONTAINER_IS_EXIST", false)
            editor.putBoolean("OFFLINE_SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
            editor.putBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", false)
            editor.putBoolean("IN_CALL_CHANEL_WHEN_APP_IS_BACKGROUND_IS_EXIST", false)
            editor.putBoolean("MISSED_CALL_CHANEL_IS_EXIST", false)
            // apply() writes to disk asynchronously, so the in-memory values are visible at once
            // but a crash right after may lose them.
            editor.apply()
            manager.getNotificationManager()
            // Storing false marks the channel reset as done; the getter reads true until this key
            // is written.
            setNotificationChannelsCleared(false)
        }
    }

    /**
     * The cleanup and the default-background write share one try block, but the done flag is
     * written after the catch. Any exception, including iterating a null listFiles() result, is
     * therefore only logged and still ends the task for good.
     */
    private fun clearStaleFiles() {
        if (backgroundsPending) {
            try {
                val dialogDir = File(FileStorageHelper.getThumbBackgroundsDir())
                if (dialogDir.exists() && dialogDir.length() > 0) {
                    for (inner in dialogDir.listFiles()) {
                        // substring(0, lastIndex) drops the last character of the directory
                        // string. For example, "/x/bg/custom/" becomes "/x/bg/custom", which
                        // matches File.path, since File.path carries no trailing separator. That
                        // entry is the one the loop keeps.
                        if (inner.path != FileStorageHelper.getCustomThumbDir().substring(0, FileStorageHelper.getCustomThumbDir().lastIndex)) {
                            inner.delete()
                        }
                    }
                }

                val filesDir = File(FileStorageHelper.getTempDir())
                if (filesDir.exists() && filesDir.length() > 0) {
                    for (inner in filesDir.listFiles()) {
                        if (inner.path != FileStorageHelper.getThumbBackgroundsDir().substring(0, FileStorageHelper.getThumbBackgroundsDir().lastIndex)) {
                            // A null from listFiles() means the entry is not a listable directory,
                            // and `continue` skips to the next entry.
                            for (file in inner.listFiles() ?: continue) {
                                // && binds tighter than ||, so every name starting with "a" or "A"
                                // is deleted, while names starting with "0" are deleted only up to
                                // 7 characters. For example, "01.jpg" (6) is deleted and
                                // "0123.jpg" (8) is kept.
                                if (file.name.startsWith("a", true) ||
                                    file.name.startsWith("0", true) && file.name.length <= 7
                                ) {
                                    file.delete()
                                }
                            }
                        }
                    }
                }

                val engine = NotificationHelper.getInstance()
                // This line is reached only when both loops finish without an exception, so a
                // failed cleanup leaves the stored default background unchanged.
                engine.getStorageService().putString("DEFAULT_BACKGROUND_PATH", "a007.jpg")
            } catch (e: Exception) {
                Logger.info("prepareManager", " $e")
            }
            setBackgroundsCleared(false)
        }
    }

    private fun startBackgroundFileSync() {
        // This task runs while its flag is false and writes true only after the loop, so a thread
        // that dies partway repeats the whole pass on the next launch.
        if (!fileLocation) {
            Thread {
                val engine = ZangiEngine.getInstance()
                for (msg in engine.getStorageService().getFileMessages()) {
                    // getMessageFilePath gives the current location, in the incoming copy
                    // directory or the hidden one, and msg.filePath is where the file should end
                    // up.
                    val sourcePath = getMessageFilePath(msg)
                    val targetPath = msg.filePath
                    // A file already at its target is left: copying it onto itself would empty it.
                    if (sourcePath != targetPath) FileManager.moveFile(sourcePath, targetPath)
                }
                setFileLocation(true)
            }.start()
        }
    }

    private fun startExternalStorageSetup() {
        // The flag is written only after copyFolder returns, so a crash mid-copy repeats the copy
        // on the next launch.
        if (!allFilesPackageLocation) {
            Thread {
                FileUtils.copyFolder(
                    File(Environment.getExternalStorageDirectory().toString() + "/elloapp"),
                    FileStorageHelper.getZangiDirCopy()
                )
                setAllFilesPackageLocation(true)
            }.start()
        }
    }

    private fun importContactsIfNeeded() {
        if (isContactImportPending) {
            // Without auto login the import is marked done without reading any rows, so it will
            // not run after a later login either.
            if (!AccountManager.isAutoLogin()) {
                setContactImportDone(false)
            } else {
                // Both ImportContactsManager flags and this task's flag are written only after
                // importContacts returns inside the background block.
                runOffMainThread {
                    importContacts()
                    ImportContactsManager.setImportedToServer(true)
                    ImportContactsManager.setSyncedWithServer(true)
                    setContactImportDone(false)
                }
            }
        }
    }

    private fun syncContactsIfAllowed() {
        // When sync is not allowed, the flag is written false at once (else branch), so the reset
        // of isSynced never runs on a later call either.
        if (AccountManager.isAutoLogin() && !AppConstants.disableContactsSync) {
            if (contactsSentToServer) {
                runOffMainThread {
                    val engine = ZangiEngine.getInstance()
                    // Each stored contact is updated one at a time; setting isSynced to false on
                    // all of them is what this one-time pass does.
                    for (contact in engine.getStorageService().getAllContacts()) {
                        contact.isSynced = false
                        engine.getStorageService().updateContact(contact)
                    }
                    // The flag is cleared inside the background block, after every contact is
                    // updated, so a failure mid-loop leaves it pending for the next call.
                    setContactsSentToServer(false)
                }
            }
        } else {
            setContactsSentToServer(false)
        }
    }

    private fun checkContactPermission() {
        // Returning before the flag check leaves the permission step pending, so it runs on the
        // first call made after auto login is on.
        if (!AccountManager.isAutoLogin()) {
            return
        }
        if (contactPermissionPending) {
            val result = PermissionUtils.requestPermissions(
                MainApplication.getMainContext(),
                1006,
                true,
                null
            )
            // The value from requestPermissions is handed to ContactsSyncService as it is, and the
            // step is then marked done whatever that value was.
            ContactsSyncService.saveContactPermission(result)
            setContactPermissionChecked(false)
        }
    }

    // ── flag accessors ───────────────────────────────────────────────────────

    private val allFilesPackageLocation: Boolean
        get() {
            val engine = NotificationHelper.getInstance()
            // Defaults to false, so the external-storage copy runs until
            // setAllFilesPackageLocation(true) stores the key.
            return engine.getConfigurationService().getBoolean("all_files_package_location_5.1.7", false)
        }

    private fun setAllFilesPackageLocation(value: Boolean) {
        val engine = NotificationHelper.getInstance()
        engine.getConfigurationService().putBoolean("all_files_package_location_5.1.7", value, true)
    }

    private val isContactImportPending: Boolean
        get() {
            val engine = NotificationHelper.getInstance()
            // Defaults to true, so an unset key means the import is still pending;
            // setContactImportDone(false) ends it.
            return engine.getConfigurationService().getBoolean("is_to_contact_import_5.1.1", true)
        }

    private fun setContactImportDone(value: Boolean) {
        val engine = NotificationHelper.getInstance()
        engine.getConfigurationService().putBoolean("is_to_contact_import_5.1.1", value, true)
    }

    private val fileLocation: Boolean
        get() {
            val engine = NotificationHelper.getInstance()
            // Defaults to false; startBackgroundFileSync stores true once every file message has
            // been handled.
            return engine.getConfigurationService().getBoolean("file_location_5.0.0", false)
        }

    private fun setFileLocation(value: Boolean) {
        val engine = NotificationHelper.getInstance()
        engine.getConfigurationService().putBoolean("file_location_5.0.0", value, true)
    }

    private val backgroundsPending: Boolean
        get() {
            val engine = NotificationHelper.getInstance()
            // Defaults to true; clearStaleFiles stores false after its single attempt, whether or
            // not it succeeded.
            return engine.getConfigurationService().getBoolean("is_to_cleare_backgrounds_4.7.2.8", true)
        }

    private fun setBackgroundsCleared(value: Boolean) {
        val engine = NotificationHelper.getInstance()
        engine.getConfigurationService().putBoolean("is_to_cleare_backgrounds_4.7.2.8", value, true)
    }

    private val notificationChannelsPending: Boolean
        get() {
            val engine = NotificationHelper.getInstance()
            // Defaults to true; clearNotificationChannels stores false when it finishes.
            return engine.getConfigurationService().getBoolean("is_to_clear_notification_channels_A5.1.5", true)
        }

    private fun setNotificationChannelsCleared(value: Boolean) {
        val engine = NotificationHelper.getInstance()
        engine.getConfigurationService().putBoolean("is_to_clear_notification_channels_A5.1.5", value, true)
    }

    private val contactsSentToServer: Boolean
        get() {
            val engine = NotificationHelper.getInstance()
            // Defaults to true; syncContactsIfAllowed stores false either after resetting the
            // contacts or right away when sync is not allowed.
            return engine.getConfigurationService().getBoolean("send_internal_contacts_to_server_5.0.7", true)
        }

    private fun setContactsSentToServer(value: Boolean) {
        val engine = NotificationHelper.getInstance()
        engine.getConfigurationService().putBoolean("send_internal_contacts_to_server_5.0.7", value, true)
    }

    private val contactPermissionPending: Boolean
        get() {
            val engine = NotificationHelper.getInstance()
            // Defaults to true; checkContactPermission stores false after saving the permission
            // result.
            return engine.getConfigurationService().getBoolean("set_contact_permission_5.0.7", true)
        }

    private fun setContactPermissionChecked(value: Boolean) {
        val engine = NotificationHelper.getInstance()
        engine.getConfigurationService().putBoolean("set_contact_permission_5.0.7", value, true)
    }

    // ── contact import helpers ───────────────────────────────────────────────

    private fun importContacts() {
        // Each entry is keyed by extId and holds the contact fields plus a "numbers" list. Several
        // contacts may share the same number map objects.
        val contactMap: HashMap<Long, HashMap<String, Any?>> = queryContactsWithNumbers()
        for ((_, value) in contactMap) {
            val contactId = value["extId"] as Long
            // The raw row for this contact and the rows of each of its numbers are deleted before
            // saveContact writes the same data back through the storage service.
            deleteContact(contactId)
            val numbers = value["numbers"] as List<HashMap<String, Any?>>
            for (numberMap in numbers) {
                val numberId = numberMap["id"] as Long
                deleteNumber(numberId)
            }
            saveContact(value)
        }
    }

    fun deleteContact(id: Long) {
        try {
            val db = DatabaseHelper.getWritableDatabase(MainApplication.getMainContext())
            // The where clause is built by string interpolation of a Long, so it always reads as
            // "extId = <digits>". Errors are logged and never thrown to the caller.
            val def = "extId = $id"
            db?.delete("contacts", def, null)
        } catch (ex: Exception) {
            Logger.error(LogTags.tag, ex.message)
        }
    }

    fun deleteNumber(id: Long) {
        try {
            val db = DatabaseHelper.getWritableDatabase(MainApplication.getMainContext())
            // Matches rows by number_field_id. A failure logs only the id, not the exception.
            db.delete("numbers", "number_field_id = $id", null)
        } catch (ex: Exception) {
            Logger.error(LogTags.tag, "faild to delete $id")
        }
    }

    private fun saveContact(contactInfo: HashMap<String, Any?>) {
        val newContact = Contact()
        // Missing or null text fields become "", and a missing version or status becomes 0. Only
        // extId must be present, since casting a null to Long throws.
        newContact.firstName = (contactInfo["firstName"] as String?) ?: ""
        newContact.lastName = (contactInfo["lastName"] as String?) ?: ""
        newContact.modificationDate = contactInfo["modifiedDate"] as Long?
        newContact.version = (contactInfo["version"] as Int?) ?: 0
        newContact.status = (contactInfo["status"] as Int?) ?: 0
        newContact.isFavorite = (contactInfo["favorite"] as Boolean?) ?: false
        val extId = contactInfo["extId"] as Long
        // The contact's identifire is the decimal text of its extId, such as "42" for extId 42.
        newContact.identifire = extId.toString()

        val engine = ZangiEngine.getInstance()
        // updateContact runs twice: once here before any number is linked, and once after every
        // resolved number is attached to the contact.
        engine.getStorageService().updateContact(newContact)
        val numbers = contactInfo["numbers"] as List<HashMap<String, Any?>>
        for (number in numbers) {
            val newNumber = resolveContactNumber(number)
            // Each number is linked in both directions, with the number pointing to the contact
            // and the contact listing the number, before the number is stored.
            newNumber.addContactObject(newContact)
            newContact.addContactNumberObject(newNumber)
            engine.getStorageService().updateContactNumber(newNumber)
        }
        engine.getStorageService().updateContact(newContact)
    }

    private fun queryContactsWithNumbers(): HashMap<Long, HashMap<String, Any?>> {
        // Despite its name, this is the result map keyed by extId. map, below it, indexes shared
        // number entries by e164 number or by e-mail.
        val emptyMap: HashMap<Long, HashMap<String, Any?>> = HashMap()
        val map: HashMap<String, HashMap<String, Any?>> = HashMap()
        val query =
            "SELECT * FROM contacts LEFT OUTER JOIN numbers ON contact_id = extId"
        var cursor: Cursor? = null
        try {
            // No readable database returns an empty result. An exception later is logged, and the
            // contacts collected up to that row are returned.
            val db = DatabaseHelper.getReadableDatabase(MainApplication.getMainContext()) ?: return emptyMap
            cursor = db.rawQuery(query, null)
            if (cursor == null) {
                return emptyMap
            }
            if (cursor.moveToFirst()) {
                do {
                    val contactId = cursor.getLong(cursor.getColumnIndex("extId"))
                    // Later rows for an extId already seen reuse its map, so rows (5, n1) and (5,
                    // n2) build one contact 5 whose numbers list holds n1 and n2.
                    var contactInfo: HashMap<String, Any?>? = emptyMap[contactId]
                    if (contactInfo == null) {
                        contactInfo = readContactRow(cursor, contactId)
                    }
                    val number = getStringColumn(cursor, "e164number")
                    val email = getStringColumn(cursor, "display_email")

                    // Rows sharing a number or e-mail reuse the same number entry
                    var numberInfo: HashMap<String, Any?>? = map[number]
                    if (numberInfo == null) {
                        // The e-mail is a second key for rows with no e164 number. Since both come
                        // back as "" for null columns, the lookup under "" finds nothing, because
                        // only non-empty keys are ever stored.
                        numberInfo = map[email]
                    }
                    if (numberInfo == null) {
                        // Reached for a number not seen before, and for a joined row with neither
                        // number nor e-mail, which gets a fresh entry with empty text fields.
                        numberInfo = readNumberRow(cursor, number)
                    }

                    val numbers = contactInfo["numbers"] as ArrayList<HashMap<String, Any?>>
                    numbers.add(numberInfo)
                    contactInfo["numbers"] = numbers
                    val contactsList = numberInfo["contacts"] as ArrayList<HashMap<String, Any?>>
                    // A number row reused by contact 7 after contact 5 gets contact 7 appended to
                    // its contacts list, so the entry lists both.
                    contactsList.add(contactInfo)
                    numberInfo["contacts"] = contactsList
                    // Stored under the e164 number when present, otherwise under the e-mail. With
                    // neither, nothing is indexed and the entry stays attached only to this
                    // contact.
                    if (number != "") {
                        map[number] = numberInfo
                    } else if (email != "") {
                        map[email] = numberInfo
                    }
                    emptyMap[contactId] = contactInfo
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            Logger.error(LogTags.tag, ex.message)
        } finally {
            // The finally block closes the cursor on every exit path, including the early return
            // when rawQuery gives null.
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
        return emptyMap
    }

    private fun readContactRow(cursor: Cursor, contactId: Long): HashMap<String, Any?> {
        val contactInfo: HashMap<String, Any?> = HashMap()
        contactInfo["extId"] = contactId
        // Both "extId" and "id" come from the extId column, so they hold the same value.
        contactInfo["id"] = getLongColumn(cursor, "extId")
        contactInfo["firstName"] = getStringColumn(cursor, "firstName")
        contactInfo["lastName"] = getStringColumn(cursor, "lastName")
        contactInfo["modifiedDate"] = getLongColumn(cursor, "modifyDate")
        contactInfo["suffix"] = getStringColumn(cursor, "name_suffix")
        contactInfo["prefix"] = getStringColumn(cursor, "name_prefix")
        contactInfo["version"] = getIntColumn(cursor, "version")
        contactInfo["status"] = getIntColumn(cursor, "contact_status")
        contactInfo["ppUriSuffix"] = getStringColumn(cursor, "contact_pp_uri")
        val zangi = getIntColumn(cursor, "zangi")
        // The integer flag columns become booleans that are true only when the stored value is
        // exactly 1.
        contactInfo["zangi"] = zangi == 1
        val favorite = getIntColumn(cursor, "favorite")
        contactInfo["favorite"] = favorite == 1
        // The list starts empty and is filled by queryContactsWithNumbers, one entry per joined
        // row.
        contactInfo["numbers"] = ArrayList<HashMap<String, Any?>>()
        contactInfo["identifire"] = contactId.toString()
        return contactInfo
    }

    private fun readNumberRow(cursor: Cursor, number: String?): HashMap<String, Any?> {
        val numberInfo: HashMap<String, Any?> = HashMap()
        numberInfo["id"] = getLongColumn(cursor, "number_field_id")
        numberInfo["number"] = getStringColumn(cursor, "display_number")
        // "email" is re-read here, while "fullNumber" takes the e164 value the caller already
        // read, or "" when it is null.
        numberInfo["email"] = getStringColumn(cursor, "display_email") ?: ""
        numberInfo["fullNumber"] = number ?: ""
        numberInfo["label"] = getStringColumn(cursor, "label")
        numberInfo["contactExtId"] = getLongColumn(cursor, "contact_id")
        // isZangi stays an Int, unlike the other flags, and resolveContactNumber casts it back to
        // Int?.
        numberInfo["isZangi"] = getIntColumn(cursor, "is_zangi")
        val favorite = getIntColumn(cursor, "is_favorite")
        numberInfo["isFavorite"] = favorite == 1
        val syncProfile = getIntColumn(cursor, "is_syncProfile")
        numberInfo["isSyncProfile"] = syncProfile == 1
        numberInfo["engineVersion"] = getStringColumn(cursor, "table_number_engine_version")
        val isIdNumber = getIntColumn(cursor, "table_number_id_number")
        numberInfo["isIdNumber"] = isIdNumber == 1
        // The contacts list starts empty and collects every contact map whose rows share this
        // number or e-mail.
        numberInfo["contacts"] = ArrayList<HashMap<String, Any?>>()
        return numberInfo
    }

    private fun resolveContactNumber(numberInfo: HashMap<String, Any?>): ContactNumber {
        // parsedNumber starts as the e164 value and fullNumber as the display number; the branch
        // below decides which one is used.
        var parsedNumber = numberInfo["fullNumber"] as String?
        var fullNumber: String? = numberInfo["number"] as String? ?: ""
        // Only an empty e164 with a non-empty display number triggers parsing with
        // identityZipCode(). An empty or null parse result keeps the display number.
        if (parsedNumber == "" && fullNumber != "") {
            parsedNumber = AppUtils.parsePhoneNumberWithoutPlus(
                fullNumber,
                AppUtils.identityZipCode(),
                false
            )
            if (parsedNumber != null && parsedNumber != "") {
                fullNumber = parsedNumber
            }
        } else {
            // Here the e164 value wins, including the case where both are "", which leaves
            // fullNumber as "".
            fullNumber = parsedNumber
        }
        if (fullNumber != null && fullNumber.startsWith("+")) {
            // replace removes every "+", not only a leading one. For example, "+37455123456"
            // becomes "37455123456".
            fullNumber = fullNumber.replace("+", "")
        }
        val email = numberInfo["email"] as String?
        var contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(fullNumber, email)
        if (contactNumber == null) {
            contactNumber = ContactNumber()
            // A new ContactNumber takes each field from the map, with "", 0 or false standing in
            // for any missing value, and is then stored.
            contactNumber.fullNumber = fullNumber ?: ""
            contactNumber.number = (numberInfo["number"] as String?) ?: ""
            contactNumber.email = email ?: ""
            contactNumber.label = (numberInfo["label"] as String?) ?: ""
            contactNumber.isZangi = (numberInfo["isZangi"] as Int?) ?: 0
            contactNumber.isFavorite = (numberInfo["isFavorite"] as Boolean?) ?: false
            contactNumber.isSyncProfile = (numberInfo["isSyncProfile"] as Boolean?) ?: false
            contactNumber.engineVersion = (numberInfo["engineVersion"] as String?) ?: ""
            contactNumber.isIdNumber = ((numberInfo["isIdNumber"] as Boolean?) ?: false)
            if (numberInfo["isZangi"] == 1) {
                Logger.info(LogTags.tag, "fdsjshfdk")
            }
            ZangiEngine.getInstance().getStorageService().updateContactNumber(contactNumber)
        }
        return contactNumber
    }

    private fun getStringColumn(cursor: Cursor, columnName: String): String {
        val columnIndex = cursor.getColumnIndex(columnName)
        // A missing column (index -1) or a SQL NULL both yield "", so callers never receive null.
        var result = ""
        if (columnIndex >= 0) {
            val value = cursor.getString(columnIndex)
            if (value != null) result = value
        }
        return result
    }

    private fun getLongColumn(cursor: Cursor, columnName: String): Long {
        val columnIndex = cursor.getColumnIndex(columnName)
        // A column that is absent from the cursor yields 0L rather than throwing.
        if (columnIndex >= 0) {
            return cursor.getLong(columnIndex)
        }
        return 0L
    }

    private fun getIntColumn(cursor: Cursor, columnName: String): Int {
        val columnIndex = cursor.getColumnIndex(columnName)
        // A column that is absent from the cursor yields 0.
        if (columnIndex >= 0) {
            return cursor.getInt(columnIndex)
        }
        return 0
    }

    // ── file path helper ─────────────────────────────────────────────────────

    fun getMessageFilePath(message: ZangiMessage): String {
        // For a file type that ends in "pdf" in any case, the name is fileName + "." + fileType;
        // otherwise it is the msgId. For example, "report" with type "PDF" gives "<incoming copy
        // dir>report.PDF".
        var filePath: String
        filePath = if (message.zangiFileInfo != null &&
            message.zangiFileInfo?.getFileType() != null &&
            message.zangiFileInfo!!.getFileType().lowercase().endsWith("pdf")
        ) {
            FileStorageHelper.getIncomingDirCopy() + message.zangiFileInfo?.getFileName() + "." + message.zangiFileInfo?.getFileType()
        } else {
            FileStorageHelper.getIncomingDirCopy() + message.msgId
        }

        // Fall back to the hidden directory only when the file exists there
        if (!File(filePath).exists()) {
            // The hidden path is built with the same naming rule as the first path, but under
            // getIncomingDirHidden().
            val hiddenPath = if (message.zangiFileInfo != null &&
                message.zangiFileInfo?.getFileType() != null &&
                message.zangiFileInfo!!.getFileType().lowercase().endsWith("pdf")
            ) {
                FileStorageHelper.getIncomingDirHidden().toString() + message.zangiFileInfo?.getFileName() + "." + message.zangiFileInfo?.getFileType()
            } else {
                FileStorageHelper.getIncomingDirHidden().toString() + message.msgId
            }
            if (File(hiddenPath).exists()) {
                filePath = hiddenPath
            }
        }

        // When neither file exists, the path in the incoming copy directory is returned even
        // though nothing is there, and startBackgroundFileSync passes it to moveFile as the
        // source.
        return filePath
    }
}
