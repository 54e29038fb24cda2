/*
 * Turns contact-app intents and deep links into calls, chats or channel joins, then finishes.
 * onCreate runs handleIntent at once if the engine has started. Otherwise it waits for the
 * ENGINE_START_2 notification, which only acts on VIEW intents, and the observer is removed in
 * onDestroy. handleIntent dispatches on the MIME type to handlers that read the contact row's text
 * through getInfoText and strip a localized label to get a number or email. Calls go ahead only
 * when PermissionHelper grants permissions; otherwise the request is forwarded to HomeActivity.
 * Conversation links with no local contact are resolved by ServerContactFetcher on a worker
 * thread, which posts its result back to the main handler.
 */
package com.zalrebex.zangi

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair

import androidx.appcompat.app.AppCompatActivity

import com.zalrebex.elloapp.R
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.ZangiEngineUtils
import com.zalrebex.zangi.managers.AccountManager
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ZangiConversationManager

class NativeContactsHandlerActivity : AppCompatActivity() {

    /**
     * Set only after onCreate's direct handleIntent call; handleIntent returns at once while it is
     * true, so once set any later call does nothing.
     */
    private var isHandleIntent: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // Handlers use the engine's communicator and services, so direct handling happens only
        // when the engine is running; otherwise it waits for the engine-start observer below.
        if (ZangiEngine.getInstance().isStarted()) {
            handleIntent(intent)
            this.isHandleIntent = true
        }

        // Without auto-login MainActivity is opened and this activity finishes, yet the observer
        // below is still registered and is only removed in onDestroy.
        if (!AccountManager.isAutoLogin()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        // Runs when the engine starts and handles only VIEW intents, so an intent whose action was
        // cleared, as the chat branch does, is skipped here.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.ENGINE_START_2) {
            val action = intent?.action
            if (action != null && action == "android.intent.action.VIEW") {
                handleIntent(intent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the engine-start observer so it no longer calls handleIntent after this
        // activity is gone.
        NotificationCenter.removeObserver(this)
    }

    private fun handleIntent(intent: Intent) {
        if (isHandleIntent) {
            return
        }
        // A MIME type means the intent came from a contact data row; each known type is handled
        // and the activity finished, while any other type falls through without finishing.
        if (intent.type != null) {
            when (intent.type) {
                "vnd.android.cursor.item/vnd.com.Elloapp.out" -> {
                    handleMimeTypeOutCall(intent)
                    finish()
                }
                "vnd.android.cursor.item/vnd.com.Elloapp.audio" -> {
                    handleMimeTypeAudioCall(intent)
                    finish()
                }
                "vnd.android.cursor.item/vnd.com.Elloapp.video" -> {
                    handleMimeTypeVideoCall(intent)
                    finish()
                }
                "vnd.android.cursor.item/vnd.com.Elloapp.chat" -> {
                    // Clearing the action makes the engine-start observer's VIEW check fail, so
                    // this chat intent is not dispatched a second time.
                    intent.action = null
                    handleMimeTypeChat(intent)
                    finish()
                }
            }
        } else if (intent.data != null && (intent.data!!.scheme == "https" || intent.data!!.scheme == "http") && (intent.data!!.host == "services.chatapp.example" || intent.data!!.host == "chatapp.example") && intent.data!!.path!!.startsWith("/dl/")) {
            // Deep link: a "conversation" segment opens a chat, anything else joins a channel
            val dataString = intent.data!!.toString()
            val head = dataString.split("/")
            if (!head.isEmpty()) {
                if (head[head.size - 2] == "conversation") {
                    val conversationId = head[head.size - 1]

                    // An existing local conversation is opened directly on the home screen.
                    val conversation = ZangiEngine.getInstance().communicator?.getConversation(conversationId)
                    if (conversation != null) {
                        ZangiConversationManager.openConversationScreen(conversation, HomeActivity.getInstance())
                        finish()
                        return
                    } else {
                        // With no conversation the id becomes an internal number; if it has no
                        // contact, the server lookup decides and finishes the activity later,
                        // which is why this branch returns without finishing.
                        val internalNumber = ZangiEngine.getInstance().communicator.createInternalNumber(conversationId, null)
                        val contact = internalNumber?.firstContact
                        val newConversation = Conversation()
                        if (contact == null) {
                            getUserInfoFromServer(conversationId, newConversation)
                            return
                        } else {
                            newConversation.createSingleChatWithContact(contact, conversationId)
                            newConversation.isComplete = true

                            ZangiConversationManager.openConversationScreen(newConversation)
                            finish()
                            return
                        }

                    }
                } else {
                    val uri = head[head.size - 1]
                    ChannelRoomManager.joinChannelByDeepLinkCase(uri)
                    ZangiEngine.getInstance().screenService.finishAll()
                    finish()
                }
            }
        } else {
            // Intents with neither a MIME type nor a matching http or https link are dropped.
            finish()
        }

    }

    private fun handleMimeTypeVideoCall(intent: Intent) {
        // getInfoText gives null when contacts permission is not granted or the row has no data;
        // the else branch then hands the type and URI to HomeActivity.
        val infoText = getInfoText(intent)
        if (infoText != null && infoText.isNotEmpty()) {
            val videoCall = getString(R.string.video_call) + " "
            // The text is the localized label, a space and the target: for label L, the text L
            // 37411 leaves 37411 once every label-plus-space is removed. Text without the label is
            // ignored.
            if (infoText.contains(videoCall)) {
                val number = infoText.replace(videoCall, "")
                // An @ marks an email, which must be resolved to a number first; callType 1
                // selects video in callFromEmail.
                if (number.contains("@"))
                    callFromEmail(number, 1)
                else
                    videoCall(number, null)
            }
        } else {
            val intentType = "vnd.android.cursor.item/vnd.com.Elloapp.video"
            openCHomeScreenWhenNoContactPermission(intentType, intent.data)
        }
    }

    private fun handleMimeTypeAudioCall(intent: Intent) {
        val infoText = getInfoText(intent)
        if (infoText != null && infoText.isNotEmpty()) {
            val freeCall = getString(R.string.free_call) + " "
            if (infoText.contains(freeCall)) {
                val number = infoText.replace(freeCall, "")
                if (number.contains("@"))
                    // callType 0 selects audio in callFromEmail.
                    callFromEmail(number, 0)
                else
                    audioCall(number, null)
            }
        } else {
            val intentType = "vnd.android.cursor.item/vnd.com.Elloapp.audio"
            openCHomeScreenWhenNoContactPermission(intentType, intent.data)
        }
    }

    private fun handleMimeTypeChat(intent: Intent) {
        val infoText = getInfoText(intent)
        if (infoText != null && infoText.isNotEmpty()) {
            val chat = getString(R.string.message_from_message) + " "
            if (infoText.contains(chat)) {
                var number = infoText.replace(chat, "")
                var email: String? = null
                var contactNumber: ContactNumber? = null
                // An email is looked up as a contact, and the number falls back from fullNumber to
                // number to the email text itself, so openChat always receives a non-null number.
                if (number.contains("@")) {
                    contactNumber = ZangiEngine.getInstance().communicator.getContactNumber(number, null)
                    email = contactNumber?.email
                    number = contactNumber?.fullNumber ?: contactNumber?.number ?: number
                }

                ZangiConversationManager.openChat(number, email, HomeActivity.getInstance(), false)
            }
        } else {
            val intentType = "vnd.android.cursor.item/vnd.com.Elloapp.chat"
            openCHomeScreenWhenNoContactPermission(intentType, intent.data)
        }
    }

    private fun handleMimeTypeOutCall(intent: Intent) {
        val infoText = getInfoText(intent)
        if (infoText != null && infoText.isNotEmpty()) {
            val call = getString(R.string.call_out) + " "
            if (infoText.contains(call)) {
                val number = infoText.replace(call, "")

                // The call starts only if PermissionHelper reports the permissions as granted now
                // (request code 1001); otherwise HomeActivity gets the number with an empty email.
                if (PermissionHelper.requestPermissions(this@NativeContactsHandlerActivity, 1001, false, this@NativeContactsHandlerActivity.OutCallPermissionCallback))
                    CallHelper.startIdentityCall(this@NativeContactsHandlerActivity, number, "", CallCompletionCallback())
                else {
                    val intentType = "vnd.android.cursor.item/vnd.com.Elloapp.out"
                    openHomScreenWhenNoPermissionInCall(intentType, number, "")
                }
            }
        } else {
            val intentType = "vnd.android.cursor.item/vnd.com.Elloapp.out"
            openCHomeScreenWhenNoContactPermission(intentType, intent.data)
        }
    }

    private fun callFromEmail(email: String, callType: Int) {
        // When no contact matches the email, nothing happens here; handleIntent finishes the
        // activity afterwards anyway.
        val contactNumber = ZangiEngine.getInstance().communicator.getContactNumber(null, email)
        if (contactNumber != null) {
            val fullNumber = contactNumber.fullNumber
            if (fullNumber.isNullOrEmpty()) {
                finish()
            } else {
                // 0 means audio; any other value means video.
                if (callType == 0) {
                    audioCall(fullNumber, email)
                } else {
                    videoCall(fullNumber, email)
                }
            }
        }
    }

    private fun audioCall(number: String, email: String?) {
        // Request code 1001 is shared with outgoing calls, while video uses 1009.
        if (PermissionHelper.requestPermissions(this@NativeContactsHandlerActivity, 1001, false, this@NativeContactsHandlerActivity.AudioCallPermissionCallback)) {
            _audioCall(number, email)
        } else {
            openHomScreenWhenNoPermissionInCall("vnd.android.cursor.item/vnd.com.Elloapp.audio", number, email)
        }
    }

    private fun videoCall(number: String, email: String?) {
        if (PermissionHelper.requestPermissions(this@NativeContactsHandlerActivity, 1009, false, this@NativeContactsHandlerActivity.VideoCallPermissionCallback)) {
            _videoCall(number, email)
        } else {
            openHomScreenWhenNoPermissionInCall("vnd.android.cursor.item/vnd.com.Elloapp.video", number, email)
        }
    }

    private fun openCHomeScreenWhenNoContactPermission(intentType: String, data: Uri?) {
        // Forwards the intent type and, when present, the contact URI as extras so HomeActivity
        // can repeat the action; the calling branch of handleIntent finishes this activity.
        val intent = Intent(this, HomeActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        val b = Bundle()
        b.putString("intentType", intentType)
        if (data != null) {
            b.putString("uriData", data.toString())
        }
        intent.putExtras(b)
        // Zero animations make the hand-off to HomeActivity appear without a transition.
        overridePendingTransition(0, 0)
        startActivity(intent)
        ZangiEngine.getInstance().screenService.showToast(HomeActivity::class.java.canonicalName)
    }

    private val ContactsPermissionCallback = object : PermissionHelper.PermissionCallback {
        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, success: Boolean) {

        }
    }

    private fun openHomScreenWhenNoPermissionInCall(intentType: String, number: String, email: String?) {
        val intent = Intent(this, HomeActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        // Unlike the contact-permission path, the type is set on the intent itself and the number
        // and email travel as extras, so HomeActivity need not re-read the contact row; email may
        // be null.
        intent.type = intentType
        val b = Bundle()
        b.putBoolean("contactsPermissinon", true)
        b.putString("callNumber", number)
        b.putString("email", email)
        intent.putExtras(b)
        overridePendingTransition(0, 0)
        startActivity(intent)
        ZangiEngine.getInstance().screenService.showToast(HomeActivity::class.java.canonicalName)
    }

    private fun _audioCall(number: String, email: String?) {
        // The audio call goes ahead whatever requestCallPermission returns, whereas _videoCall
        // below returns early when it gives false.
        CallHelper.requestCallPermission(false)
        val identityZipCode = ZangiEngineUtils.getZipCode()
        checkAndCall(number, identityZipCode, email)
    }

    private fun _videoCall(number: String, email: String?) {
        if (!CallHelper.requestCallPermission(true)) return
        val identityZipCode = ZangiEngineUtils.getZipCode()
        checkAndCall(number, identityZipCode, email)
    }

    private fun checkAndCall(number: String, identityZipCode: String, email: String?) {
        // The normalized number is what findCall is checked against; if a call with it already
        // exists, the activity finishes without dialing again.
        val parsingNumber = ZangiEngineUtils.parsePhoneNumberWithoutPlus(number, identityZipCode, true)
        if (ZangiEngine.getInstance().callService.findCall(parsingNumber) == null) {
            // With no HomeActivity instance, a badge broadcast is sent, the saved screen state
            // gets tab position 1 and all screens are finished before the call starts.
            if (HomeActivity.getInstance() == null) {
                val badgeIntent = Intent("com.zalrebex.elloapp.ScreenRecent.badge")
                MainApplication.getMainContext().sendBroadcast(badgeIntent)
                val notShowBackPageTab = ZangiEngine.getInstance().screenService.getSavedState()
                notShowBackPageTab.putInt("com.zalrebex.elloapp.CURRENT_TAB_POSITION", 1)
                ZangiEngine.getInstance().screenService.finishAll()
            }
            CallHelper.checkAndMakeCall(this, number, email)
            // The preference gets the dialed number, or an empty string when an email was given.
            if (!TextUtils.isEmpty(email)) {
                BaseZangiFragment.getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                BaseZangiFragment.getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
            }
        } else {
            finish()
        }
    }

    private val AudioCallPermissionCallback = object : PermissionHelper.PermissionCallback {
        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, success: Boolean) {

        }
    }

    private val VideoCallPermissionCallback = object : PermissionHelper.PermissionCallback {
        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, success: Boolean) {

        }
    }

    private val OutCallPermissionCallback = object : PermissionHelper.PermissionCallback {
        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, success: Boolean) {

        }
    }

    private fun getUserInfoFromServer(phoneNumber: String, conversation: Conversation) {
        // The lookup is network work, so it runs on a new thread; the result is posted to the main
        // handler, which then finishes the activity.
        val findUserFromServer = ServerContactFetcher(this@NativeContactsHandlerActivity, phoneNumber, conversation)
        val t = Thread(findUserFromServer)
        t.start()
    }

    /**
     * Holds the activity until run completes and the posted runnable has run; the passed
     * conversation is filled in only when a user is found.
     */
    private class ServerContactFetcher(private val activity: NativeContactsHandlerActivity, private val phoneNumber: String, private val conversation: Conversation) : Runnable {
        override fun run() {
            val strings = ArrayList<String>()
            strings.add(phoneNumber)

            val users = ArrayList<String>()
            // checkUsers gets an empty user list and a one-item list holding the id; only the
            // first body entry is used, and a null or empty body counts as not found.
            val serviceResult = HttpServiceImpl.getInstance().checkUsers(users, strings, false)

            if (serviceResult != null && serviceResult.body != null && serviceResult.body.size > 0) {
                val contactNumber = ContactNumber()
                // The username fills both number and fullNumber, so the profile lookups and saves
                // below are keyed by it.
                contactNumber.number = serviceResult.body[0].username
                contactNumber.email = serviceResult.body[0].email
                contactNumber.fullNumber = serviceResult.body[0].username
                contactNumber.nickName = serviceResult.body[0].nickname

                if (serviceResult.body[0].profileInfo != null) {
                    val profileEntity = serviceResult.body[0].profileInfo
                    val profile = Profile()
                    profile.firstName = profileEntity.firstName
                    profile.lastName = profileEntity.lastName
                    profile.img = profileEntity.imageHash

                    // Nothing stored means the contact is saved and its avatar fetched; otherwise
                    // names are saved only when they differ, and the avatar only when its hash
                    // changed.
                    val myProfile = BaseZangiFragment.getServiceHandler().getProfile(contactNumber.fullNumber)
                    if (myProfile == null) {
                        profile.state = 2
                        ZangiEngine.getInstance().profileService.saveContact(profile, contactNumber.fullNumber)
                        ProfileService.getInstance().updateProfile(profile, contactNumber.fullNumber, "avatar")
                    } else {
                        // The new profile's displayName is compared with the stored firstName, and
                        // lastName with lastName; either difference triggers a save with state 2.
                        if (profile.displayName != myProfile.firstName || profile.lastName != myProfile.lastName) {
                            profile.state = 2
                            BaseZangiFragment.getServiceHandler().saveProfile(profile, contactNumber.fullNumber)
                        }
                        // A null stored image becomes empty, so any new non-empty hash differs
                        // from it: stored null and new abc triggers an avatar update.
                        if (myProfile.img == null) {
                            myProfile.img = ""
                        }
                        if (profile.img != null && profile.img != myProfile.img) {
                            ProfileService.getInstance().updateProfile(profile, contactNumber.fullNumber, "avatar")
                        }
                    }
                    contactNumber.profile = profile
                }
                // UI work must run on the main thread, so both outcomes are posted through the
                // main handler.
                MainApplication.getMainHandler().post(ContactFoundRunnable(this, contactNumber))
            } else {
                MainApplication.getMainHandler().post(ContactNotFoundRunnable(this))

            }
        }

        private class ContactFoundRunnable(private val fetcher: ServerContactFetcher, private val number: ContactNumber) : Runnable {
            override fun run() {
                // Builds the single chat from the fetched contact under the original id, opens it
                // and closes this activity.
                fetcher.conversation.createSingleChatWithContactNumber(number, fetcher.phoneNumber)
                ZangiConversationManager.openConversationScreen(fetcher.conversation)
                fetcher.activity.finish()
            }
        }

        private class ContactNotFoundRunnable(private val fetcher: ServerContactFetcher) : Runnable {
            override fun run() {
                // No user was found: all screens are finished along with this activity.
                ZangiEngine.getInstance().screenService.finishAll()
                fetcher.activity.finish()
            }
        }
    }

    private fun getInfoText(intent: Intent): String? {
        var infoText: String? = null
        // Without contacts permission (request code 1006) no row is read and null is returned,
        // which sends callers to their HomeActivity fallback.
        if (!PermissionHelper.requestPermissions(this@NativeContactsHandlerActivity, 1006, true, ContactsPermissionCallback)) return null
        val cr = contentResolver
        // intent.data must be the contact data row's URI; only the first row's DATA3 column is
        // read, and a null or empty cursor leaves the result null.
        val cur = cr.query(intent.data!!, null, null, null, null)
        if (cur != null) {
            if (cur.moveToFirst()) {
                val colInfo = "DATA3"
                infoText = cur.getString(cur.getColumnIndex(colInfo))
            }
            // Closed whether or not a row was found.
            cur.close()
        }
        return infoText
    }

}
