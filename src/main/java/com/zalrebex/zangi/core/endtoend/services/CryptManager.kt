/*
 * Keeps this device's end-to-end state in memory and turns message field maps and raw byte blocks
 * into ciphertext and back through ZangiWrapper. addKeysToServer must run first: until its
 * background job stores myKeys, encrypt reports NOT_CREATED_KEY and both decrypt paths return
 * their input unchanged. getSession opens a session per peer number on first use and caches it in
 * sessions until deleteSecurityKey or deleteMyKeys drops it. Subscription status and the
 * decryption switch live in PreferencesService and outlive the process, while keys, sessions and
 * reset flags are held only in memory.
 */
package com.zalrebex.zangi.core.endtoend.services

import android.Manifest
import android.content.pm.PackageManager
import android.util.Base64
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.endtoend.SendKeys
import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.UserSecurityKeys
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.services.impl.PreferencesService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.io.IOException
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Top-level and mutable, so any code in this module can read or reassign it.
 */
var BAD_MESSAGE = "BAD"

/**
 * This user's end-to-end encryption: the key set the native engine makes, the sessions with
 * peers, the per-chat subscription and the switches around them. Encryption runs only while
 * AppConstants.isEncryptionEnabled is set; otherwise messages pass through as they are.
 */
object CryptManager : ICryptManager {
    private val TAG = CryptManager::class.java.canonicalName
    /**
     * Prefix joined with the jid to form one preference key per chat, under which the status
     * ordinal is stored.
     */
    private const val SUBSCRIPTION_KEY = "com.zalrebex.elloapp.CRYPT_SUBSCRIPTION."
    private const val TURN_OFF_DECRYPTION_KEY = "com.zalrebex.elloapp.TURN_OFF_DECRYPTION"

    /**
     * Per-jid flag; a jid never set reads as false through getResset, and deleteMyKeys clears
     * every entry.
     */
    private val resetByJid = ConcurrentHashMap<String, Boolean>()
    /**
     * Session bytes keyed by peer number, filled by getSession and emptied by deleteSecurityKey
     * (one peer) or deleteMyKeys (all).
     */
    private val sessions = ConcurrentHashMap<String, ByteArray>()
    /**
     * Null means the permission has not been read yet; the first isStoragePermission call fills
     * it.
     */
    private var storagePermission: Boolean? = null
    /**
     * Set only after the engine produced keys with an identity public key; while null, no session
     * is opened and no message is encrypted or decrypted.
     */
    private var myKeys: UserSecurityKeys? = null

    /**
     * What encryptData and decryptData give back: whether the bytes went through the cipher.
     */
    class CryptResult(val isEncryption: Boolean, val data: ByteArray?)

    /**
     * Asks Android only on the first call; later calls return the cached answer until
     * ressetIsStoragePermission clears it.
     */
    fun isStoragePermission(): Boolean {
        var granted = storagePermission
        if (granted == null) {
            granted = ContextCompat.checkSelfPermission(MainApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            storagePermission = granted
        }
        return granted
    }

    /**
     * Read the permission again on the next isStoragePermission, after the user answered.
     */
    fun ressetIsStoragePermission() {
        storagePermission = null
    }

    fun setReset(reset: Boolean, jid: String) {
        resetByJid[jid] = reset
    }

    fun getResset(jid: String): Boolean {
        return resetByJid[jid] ?: false
    }

    /**
     * Kept in preferences, so the switch survives restarts and decrypt reads it again on each
     * call.
     */
    fun setTurnOffDecryption(turnOff: Boolean) {
        PreferencesService.getInstance().putBoolean(TURN_OFF_DECRYPTION_KEY, turnOff)
    }

    private fun isDecryptionTurnedOff(): Boolean {
        return PreferencesService.getInstance().getBoolean(TURN_OFF_DECRYPTION_KEY, false)
    }

    override fun setCryptSubscription(jid: String, status: CryptSubscriptionStatus) {
        // Stores the enum ordinal, so reordering CryptSubscriptionStatus changes what saved values
        // mean.
        PreferencesService.getInstance().setInt(SUBSCRIPTION_KEY + jid, status.ordinal)
    }

    override fun getCryptSubscription(jid: String): CryptSubscriptionStatus {
        // A jid with nothing stored reads as OFF.
        val ordinal = PreferencesService.getInstance().getInt(SUBSCRIPTION_KEY + jid, CryptSubscriptionStatus.OFF.ordinal)
        return CryptSubscriptionStatus.values()[ordinal]
    }

    /**
     * One request per user, in list order; an empty list sends nothing.
     */
    override fun requestUserSubscriptionStatusFromServer(users: List<String>) {
        for (user in users) {
            ZangiWrapper.requestEncryptionStatus(user)
        }
    }

    /**
     * Makes this user's key set in the native engine and publishes its public halves, off the
     * calling thread.
     */
    override fun addKeysToServer() {
        // Runs on the app executor, so myKeys is set some time after this returns and encrypt
        // calls made before then get NOT_CREATED_KEY.
        MainApplication.getExecutor().execute {
            val keys = UserSecurityKeys()
            ZangiWrapper.CreateKeys(keys)
            // A missing identity public key is taken as failure: the keys are not handed to the
            // engine and myKeys keeps its previous value.
            if (keys.identityKeyPublic == null) {
                Logger.error(TAG, "no keys were created")
                return@execute
            }
            ZangiWrapper.SetKeys(keys)
            // Assigned before the upload, so a failed upload (IOException, only logged) still
            // leaves local encryption working.
            myKeys = keys
            try {
                HttpServiceImpl.getInstance().addCryptKey(keys.identityKeyPublic, keys.signedKeyPublic, keys.signedPreKeySignature,
                        keys.sessionKeyPublic, keys.signedPreKeyId, keys.sessionPreKeyId, keys.registrationId)
            } catch (e: IOException) {
                Logger.error(TAG, e.message)
            }
        }
    }

    /**
     * Clears only this object's in-memory state; nothing is sent to the engine or the server here.
     */
    override fun deleteMyKeys() {
        myKeys = null
        sessions.clear()
        resetByJid.clear()
    }

    override fun deleteSecurityKey(number: String) {
        sessions.remove(number)
        ZangiEngine.getInstance().getMessageRepository().deleteSecurityKey(number)
    }

    /**
     * The session with a peer, opened from the peer's keys on the key server when there is none.
     * Null when the peer has published no keys.
     */
    private fun getSession(number: String): ByteArray? {
        // A cache hit skips the key server entirely.
        val known = sessions[number]
        if (known != null) return known
        val keys = myKeys ?: return null
        val peerKeys = HttpServiceImpl.getInstance().getCryptKey(number)?.body ?: return null
        // When the engine gives no session nothing is cached, so the next call tries the key
        // server again.
        val session = ZangiWrapper.CreatSession(number, keys, SendKeys(peerKeys)) ?: return null
        sessions[number] = session
        return session
    }

    /**
     * The callback is invoked exactly once on every path, carrying a UserE2EInfo that tells the
     * caller whether the fields it gets back are ciphertext.
     */
    override fun encrypt(isGroup: Boolean, number: String, text: String, fields: TreeMap<MessageField, Any>, callback: (String, UserE2EInfo, String, TreeMap<MessageField, Any>, SendKeysJson) -> Unit) {
        if (isGroup || !AppConstants.isEncryptionEnabled) {
            callback(number, UserE2EInfo.WITHOUT_ENCRYPT, text, fields, SendKeysJson())
            return
        }
        if (myKeys == null) {
            callback(number, UserE2EInfo.NOT_CREATED_KEY, text, fields, SendKeysJson())
            return
        }
        val session = getSession(number)
        if (session == null) {
            callback(number, UserE2EInfo.NOT_HAVE_KEY, text, fields, SendKeysJson())
            return
        }
        // Ciphertext goes into a separate map, so a failure partway falls back to the untouched
        // original fields.
        val crypts = TreeMap<MessageField, Any>()
        for ((field, value) in fields) {
            // Non-byte values are encrypted as the bytes of their toString; the field's ordinal
            // goes to the engine with each value.
            val plain = if (value is ByteArray) value else value.toString().toByteArray()
            val cipher = ZangiWrapper.encryptMassageWithByteArray(plain, plain.size, number, session, field.ordinal) as? ByteArray
            if (cipher == null) {
                callback(number, UserE2EInfo.WITHOUT_ENCRYPT, text, fields, SendKeysJson())
                return
            }
            // Byte arrays stay binary; anything else becomes a Base64 string without line breaks,
            // e.g. "hi" gives 2 plain bytes and a Base64 ciphertext string.
            crypts[field] = if (value is ByteArray) cipher else Base64.encodeToString(cipher, Base64.NO_WRAP)
        }
        // The text argument is passed back as given; only the returned map holds ciphertext.
        callback(number, UserE2EInfo.EQUALS, text, crypts, SendKeysJson())
    }

    override fun decrypt(owner: String, number: String, fields: TreeMap<MessageField, Any>, keyIndex: Int, isGroup: Boolean): TreeMap<MessageField, Any> {
        val keys = myKeys
        // keyIndex is the message's existKey: only a message that says it was encrypted is decrypted
        if (isGroup || keys == null || keyIndex != 1 || isDecryptionTurnedOff()) {
            // Returns the same map instance, not a copy.
            return fields
        }
        val session = getSession(number)
        val plains = TreeMap<MessageField, Any>()
        for ((field, value: Any?) in fields) {
            // Null values are left out of the result map.
            if (value == null) continue
            // Strings are read back with the same Base64 flags encrypt wrote them with; a string
            // that is not Base64 makes Base64.decode throw IllegalArgumentException.
            val cipher = if (value is ByteArray) value else Base64.decode(value.toString(), Base64.NO_WRAP)
            val plain = ZangiWrapper.decryptMassage(cipher, cipher.size, number, session, keyIndex, keys) as? ByteArray
            // A field the engine cannot decrypt keeps its original value, so the result may mix
            // plain and encrypted fields; the output type follows the input type.
            plains[field] = when {
                plain == null -> value
                value is ByteArray -> plain
                else -> String(plain)
            }
        }
        return plains
    }

    /**
     * Encrypts a whole byte block with field index 0; no number, no keys or no session gives
     * CryptResult(false, null).
     */
    fun encryptData(data: ByteArray, number: String?): CryptResult {
        val session = if (number == null || myKeys == null) null else getSession(number)
        if (session == null) {
            return CryptResult(false, null)
        }
        val cipher = ZangiWrapper.encryptMassageWithByteArray(data, data.size, number, session, 0) as? ByteArray
        return CryptResult(cipher != null, cipher)
    }

    fun decryptData(data: ByteArray?, number: String?, isGroup: Boolean): CryptResult {
        val keys = myKeys
        if (data == null || number == null || isGroup || keys == null) {
            return CryptResult(false, data)
        }
        // Reads only the cached session, so no session is opened from the key server here.
        val plain = ZangiWrapper.decryptMassage(data, data.size, number, sessions[number], 0, keys) as? ByteArray
        return CryptResult(true, plain)
    }
}
