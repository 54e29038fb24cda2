/*
 * Lets the user pick recipients, then either forwards chat messages or sends a credit transfer,
 * depending on mode. mode must be set before onCreateView runs. onCreateView fills dataSource from
 * recent chats, contacts and the user's own conversation. It then binds that list to
 * ForwardListAdapter with a horizontal strip of selections (FORWARD), or to TransferContactAdapter
 * (any other mode). In FORWARD, the send button calls sendForward, which gathers the messages,
 * sends them through forwardToConversation or forwardToContact, and closes the screen through
 * finishForwarding. In transfer mode, onContactSelected opens a ConfirmTransferFragment through
 * replacer, and checkContactAndSend then calls sendTransfer, which posts the transfer on a
 * background thread and, on success, messages the recipient.
 */
package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.ForwardHorizontalAdapter
import com.zalrebex.zangi.adapter.ForwardListAdapter
import com.zalrebex.zangi.adapter.TransferContactAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.core.enums.ZangiFilter
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.UserStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.services.impl.PreferencesService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.AppUtils
import com.zalrebex.zangi.core.utils.ContactUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.dipToPxInt
import com.zalrebex.zangi.items.AddContactItem
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.settings.transfer.ConfirmTransferFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ChatMessageUtils
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale
import com.zalrebex.zangi.screens.BaseZangiFragment.ScreenType

/**
 * Implements the callbacks of all three adapters, so the vertical list, the horizontal strip of
 * chosen items and the transfer list all report back here.
 */
class MessageForwardFragment : BaseZangiFragment(), ForwardListAdapter.ForwardSelectionListener,
    ForwardHorizontalAdapter.ForwardHorizontalListener,
    TransferContactAdapter.TransferContactCallback {
    private val TAG: String? = MessageForwardFragment::class.java.canonicalName
    lateinit var rootView: View
    /**
     * Goes into msgInfo of the message that forwardToContact builds in transfer mode, and is
     * passed to each ConfirmTransferFragment.
     */
    var messageText: String = ""
    /**
     * Transfer amount sent to addCreditTransfer; it is stored as last_balance_transfer_amount only
     * when the transfer succeeds.
     */
    var amount: String = ""
    /**
     * Phone number picked in onContactSelected; checkContactAndSend hands it to sendTransfer when
     * the selected row has a contact.
     */
    var number: String = ""
    private lateinit var recyclerView: RecyclerView
    private lateinit var verticalAdapter: ForwardListAdapter
    private lateinit var horizontalAdapter: ForwardHorizontalAdapter
    /**
     * Read once in onCreateView, so it must be set before the view is created. A null value takes
     * the transfer branch. Only the adapter for the chosen mode is initialized, and reading the
     * other lateinit adapter throws.
     */
    var mode: ForwardMode? = null
    private lateinit var transferVerticalAdapter: TransferContactAdapter
    private lateinit var layoutManagerHorizontal: LinearLayoutManager
    private lateinit var recyclerViewHorizontal: RecyclerView
    /**
     * One list shared by the whole screen: loadDataSource clears and refills it, and filterItems
     * reads it as the unfiltered source.
     */
    private val dataSource = ArrayList<ForwardItemInfo>()
    private lateinit var sandButton: FloatingActionButton
    /**
     * Position in currentItems of the last row picked in onContactSelected; checkContactAndSend
     * reads it.
     */
    private var selectedIndex: Int? = -1
    /**
     * A single message object reused by every transfer-mode call of forwardToContact; msgInfo and
     * msg are overwritten each time.
     */
    private val forwardMessage = ZangiMessage()
    private var progressBar: View? = null
    /**
     * Message ids from the launching intent; sendForward turns each one into a stored message.
     */
    private var forwardJids: ArrayList<String>? = null
    private var messagesToForward: ArrayList<ZangiMessage>? = null
    /**
     * Set by sendForward when the title is forward_title_send_file. It chooses which browser is
     * closed after sending, and its negation is passed to forwardMessagesWithoutCallback.
     */
    private var isFile = false
    /**
     * Set when isNumberAllowed shows the blocked-contact dialog, which keeps sendForward from
     * closing the screen; onResume clears it.
     */
    private var navigatedAway = false

    /**
     * Only emptied, by clearViewCache from onDestroyView.
     */
    private var viewCache: HashMap<Any?, Any?>? = null

    /**
     * Runs at construction, before any view or activity exists; currentScreen and
     * onPhoneNumberSelected come from BaseZangiFragment.
     */
    init {
        currentScreen = ScreenType.ABOUT_T
        onPhoneNumberSelected(TAG)
    }

    /**
     * Sends to one phone id. The id is first parsed to a number without a plus, using the identity
     * zip code; a null result shows invalid_number and stops. With finish true, it then opens the
     * chat, closes any visible media browser, and finishes the activity with RESULT_OK.
     */
    private fun forwardToContact(id: String, contact: Contact?, finish: Boolean) {
        Logger.info("ssssssssss", "FORWARD -> startConversation START")
        val number = AppUtils.parsePhoneNumberWithoutPlus(id, AppUtils.getIdentityZipCode(), false)
        if (number == null) {
            showInfoMessage(R.string.invalid_number)
            return
        }
        // A detached fragment has no activity, so nothing is sent.
        val activity = activity ?: return
        // Blocked numbers stop here; isNumberAllowed has already shown the dialog and set
        // navigatedAway.
        if (!isNumberAllowed(number, activity)) return
        if (mode == ForwardMode.FORWARD) {
            // Relies on sendForward having filled messagesToForward. The last argument, true xor
            // isFile, equals !isFile: true for text forwards, false for files.
            ZangiConversationManager.forwardMessagesWithoutCallback(
                number,
                messagesToForward!!,
                false,
                true xor isFile
            )
        } else {
            // Transfer mode sends one message naming the recipient. For example, with no contact,
            // id 12345 becomes msg +12345, while +12345 is kept as it is.
            val arrayList = ArrayList<ZangiMessage>()
            forwardMessage.msgInfo = messageText
            if (contact != null) {
                forwardMessage.msg = contact.firstName + " " + contact.lastName
            } else {
                forwardMessage.msg = if (!id.startsWith("+")) "+$id" else id
            }
            arrayList.add(forwardMessage)
            ZangiConversationManager.forwardMessagesWithoutCallback(
                number,
                arrayList,
                false,
                true xor isFile
            )
        }
        // Destinations are tried in order. First, a live activityRef opens the conversation from
        // an intent carrying the number as c_jid, inside HomeActivity's drawer when that activity
        // exists. Next, during a visible video call, a broadcast asks the call screen to show the
        // chat. Otherwise startCallOrChat opens it.
        if (finish && ZangiConversationManager.activityRef != null) {
            val intent = Intent()
            intent.putExtra("com.zalrebex.elloapp.c_jid", number)
            HomeActivity.getInstance()?.let {
                ZangiConversationManager
                    .openConversationFromIntent(intent, it, R.id.drawer_layout)
            } ?: run {
                ZangiConversationManager.openConversationFromIntent(intent, null, null)
            }
        } else if (finish && CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible) {
            MainApplication.context.sendBroadcast(
                Intent(AppConstants.showChatInVideoCallKey)
                    .putExtra("com.zalrebex.elloapp.c_jid", number).putExtra("show", true)
            )
            Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue")
        } else if (finish && contact == null) {

            startCallOrChat(id, false)
        } else {

            if (finish) {
                startCallOrChat(id, false)
            }
        }

        // Only a conversation screen that is visible and has an on-screen rectangle is touched. A
        // text forward closes its media browser; a file forward closes the GalleryBrowserFragment
        // found by tag.
        if (finish && ZangiConversationManager.conversationScreenRef != null) {
            val reference = ZangiConversationManager.conversationScreenRef!!
            val instance = reference.get()
            if (instance != null && instance.isVisible) {
                val homeActivity = HomeActivity.getInstance()
                if (instance.view != null && instance.view!!.getGlobalVisibleRect(Rect())) {
                    if (homeActivity != null) {
                        if (!isFile) {
                            instance.closeMediaBrowser(homeActivity)
                        } else {
                            val fragment =
                                homeActivity.supportFragmentManager.findFragmentByTag(GalleryBrowserFragment.TAG)
                            (fragment as GalleryBrowserFragment?)?.closeBrowser()
                        }
                    }
                }
            }
        }
        // RESULT_OK is set before finishing, so the launching activity can tell that a forward was
        // sent.
        if (finish) {
            val activity = getActivity()
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK)
            }
            getActivity()?.finish()
        }
    }

    /**
     * Ids containing a plus or starting with 0 are parsed first; others are used as they stand.
     * For example, 12345 is sent as is, while +12345 and 012345 go through
     * parsePhoneNumberWithoutPlus. A failed parse gives an empty string, and then nothing happens
     * and no message is shown.
     */
    private fun sendTransfer(id: String, contact: Contact?) {
        val chatItemNumber =
            if (id.contains("+") || id.startsWith('0')) AppUtils.parsePhoneNumberWithoutPlus(
                id,
                AppUtils.getIdentityZipCode(),
                false
            ) ?: "" else id
        if (chatItemNumber.isNotEmpty()) {
            // The progress bar belongs to the confirm screen and stays visible until the reply is
            // handled.
            transferFragment?.getProgressBar()?.visibility = View.VISIBLE
            // The HTTP call runs on a plain thread, and the result is handled on the UI thread. If
            // the activity is gone when the reply arrives, the block is skipped.
            val zangiPackage = Thread {
                val r = HttpServiceImpl.getInstance().addCreditTransfer(chatItemNumber, amount, false)
                getActivity()?.runOnUiThread {
                    // Success needs a body and an OK status. Only then is the amount
                    // saved as the last transfer amount. forwardToContact then sends a message
                    // built from messageText and closes the screen.
                    if (r != null && r.body != null && r.isOk) {
                        preferences.putString(
                            "last_balance_transfer_amount",
                            this@MessageForwardFragment.amount,
                            true
                        )
                        forwardToContact(id, contact, true)
                        transferFragment?.getProgressBar()?.visibility = View.GONE
                    } else {
                        transferFragment?.getProgressBar()?.visibility = View.GONE
                        // Any failed or empty reply hides the progress bar and shows
                        // transfer_faild_text; nothing is sent to the recipient.
                        showInfoMessage(R.string.transfer_faild_text)
                    }
                }
            }
            zangiPackage.start()
        }
    }

    /**
     * Needs a non-null, non-system conversation with a jid, a number that is not blocked, and
     * messagesToForward already set; otherwise it returns silently. The group flag comes from the
     * conversation itself. With finish true, it opens the chat, closes a visible browser, and lets
     * finishForwarding close the screen.
     */
    private fun forwardToConversation(conversation: Conversation?, finish: Boolean) {
        Logger.info(TAG, "FORWARD -> chatItemClickFunctional START")
        if (conversation == null || conversation.isSystemMessage || conversation.conversationJid == null) return
        // activity!! assumes the fragment is still attached when this runs.
        if (!isNumberAllowed(conversation.e164number, activity!!)) return
        if (messagesToForward == null) return
        Logger.info(TAG, "FORWARD -> chatItemClickFunctional in function")
        ZangiConversationManager.forwardMessagesWithoutCallback(
            conversation.conversationJid,
            messagesToForward!!,
            conversation.isGroup,
            true xor isFile
        )
        if (finish && ZangiConversationManager.activityRef != null) {
            val intent = Intent()
            intent.putExtra("com.zalrebex.elloapp.c_jid", conversation.conversationJid)

            HomeActivity.getInstance()?.let {
                ZangiConversationManager
                    .openConversationFromIntent(intent, it, R.id.drawer_layout)
            } ?: run {
                ZangiConversationManager.openConversationFromIntent(intent, null, null)
            }
        } else if (finish && CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible) {
            MainApplication.context.sendBroadcast(
                Intent(AppConstants.showChatInVideoCallKey)
                    .putExtra("com.zalrebex.elloapp.c_jid", conversation.conversationJid)
                    .putExtra("show", true)
            )
            Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue")
        } else if (finish) {
            conversation.isComplete = true
            ZangiConversationManager.openConversationScreen(conversation, HomeActivity.getInstance(), R.id.drawer_layout)
        }

        if (finish) {
            if (ZangiConversationManager.conversationScreenRef != null) {
                val reference = ZangiConversationManager.conversationScreenRef!!
                val instance = reference.get()
                if (instance != null && instance.isVisible) {
                    val homeActivity = HomeActivity.getInstance()
                    if (instance.view != null && instance.view!!.getGlobalVisibleRect(Rect())) {
                        if (homeActivity != null) {
                            if (!isFile) {
                                instance.closeMediaBrowser(homeActivity)
                            } else {
                                val fragment =
                                    homeActivity.supportFragmentManager.findFragmentByTag(
                                        GalleryBrowserFragment.TAG
                                    )
                                (fragment as GalleryBrowserFragment?)?.closeBrowser()
                            }
                        }
                    }
                }
            }
            // finishForwarding decides how to close, based on how many rows are selected.
            finishForwarding()
        }
    }

    /**
     * The send button shows only while at least one row is selected.
     */
    private fun updateSandButton() {
        if (verticalAdapter.selectedItems.size > 0) {
            sandButton.visibility = View.VISIBLE
        } else {
            sandButton.visibility = View.GONE
        }
    }

    /**
     * With more than one selection, the jids of the selected conversations go back to
     * ForwardMessageActivity under SELECTED_CONVERSATIONS_LIST; contact rows with no conversation
     * are skipped. For example, three picks (two chats and one contact) return a list of two jids.
     * With one or no selection, the activity finishes. A text forward then returns to home, and a
     * file forward finishes the gallery browser instance.
     */
    private fun finishForwarding() {

        var jids: ArrayList<String>? = null
        if (verticalAdapter.selectedItems.size > 1) {
            jids = ArrayList(verticalAdapter.selectedItems.size)
            for (item in verticalAdapter.selectedItems) {
                val key = item.conversation?.conversationJid
                if (key != null) {
                    jids.add(key)
                }
            }
        }

        if (verticalAdapter.selectedItems.size > 1) {
            val intent = Intent()
            intent.putExtra("SENDED", true)
            intent.putExtra("SELECTED_CONVERSATIONS_LIST", jids)
            // The result is set only when the host is ForwardMessageActivity; any other host just
            // finishes.
            if (activity is ForwardMessageActivity) {
                activity?.setResult(Activity.RESULT_OK, intent)
            }
            activity?.finish()
        } else {
            activity?.finish()
            if (!isFile) ZangiConversationManager.closeScreensAndShowHome(false)
            else ApplicationGalleryBrowser.sInstance?.finish()
        }
    }

    /**
     * Builds the sections in this order: an optional You title with the personal conversation
     * (only when AppConstants.isFlagN), then favorites, recent chats and contacts. Each section
     * title is added only when its section has entries. Title rows carry identifier 0. filterItems
     * later finds titles by comparing their text with the same string resources.
     */
    private fun loadDataSource() {
        dataSource.clear()
        Logger.info(TAG, "getDataSource -> START")
        val chats = ChatMessageUtils.searchChats("", false)
        Logger.info(TAG, "getDataSource -> MSG LIST FINISH")
        val contacts = ZangiEngine.getInstance().contactService.allContacts
        Logger.info(TAG, "getDataSource -> DB FINISH")
        // meConv is the user's own single chat. The profile key is parsed without a plus, falling
        // back to the raw key. With no profile, meConv stays an empty Conversation.
        val myProfile = NotificationHelper.getInstance().profileService.currentProfile
        val meConv = Conversation()
        myProfile?.let {
            meConv.createSingleChat(
                (AppUtils.parsePhoneNumberWithoutPlus(
                    myProfile.key,
                    AppUtils.getIdentityZipCode(), false
                ) ?: myProfile.key)
            )
        }

        var favoriteItemInfoList: MutableList<ForwardItemInfo> = LinkedList()
        var contactItemInfoList: MutableList<ForwardItemInfo> = LinkedList()
        var chatItemInfoList: MutableList<ForwardItemInfo> = LinkedList()
        for (i in chats.indices) {
            val conversation = chats[i] as Conversation
            // Channels are kept only when the user's status is OWNER or ADMIN; any other status,
            // or none, skips the channel.
            if (conversation.isChannel == true) {
                val userStatus: Int? = conversation.zangiGroup?.channel?.userStatus

                // only channels the user owns or administers can receive forwarded messages
                if (((userStatus != null && userStatus == UserStatus.OWNER.ordinal) ||
                            (userStatus != null && userStatus == UserStatus.ADMIN.ordinal))
                ) {
                } else continue
            }
            if (conversation.isPersonal || conversation.isKicked) continue
            // A chat whose number belongs to a saved contact is dropped here, because that contact
            // appears in the favorites or contacts section.
            if (ZangiEngine.getInstance().contactService.findContactByNumber(conversation.e164number) != null) continue
            // Conversations flagged isFromServer are not listed.
            if (!conversation.isFromServer) {
                val itemInfo = ForwardItemInfo(
                    "",
                    null,
                    conversation,
                    ForwardItemInfo.ForwardItemType.CHAT_TYPE,
                    null,
                    false
                )
                chatItemInfoList.add(itemInfo)
            }
        }
        Logger.info(TAG, "getDataSource -> MSG LIST FINISH")

        if (contacts != null) {
            for (i in contacts.indices) {
                // When isFlagN is false, the user's own contact is left out. When it is true,
                // every contact passes this check, since the user already has the You row.
                val isAddMe: Boolean =
                    (if (!AppConstants.isFlagN) contacts[i].isMe() == false else true)
                // Only contacts with isZangi set are offered as recipients.
                if (contacts[i].isZangi == false || !isAddMe) continue
                if (contacts[i].isFavorite) {
                    val itemInfo = ForwardItemInfo(
                        contacts[i].identifire,
                        contacts[i],
                        null,
                        ForwardItemInfo.ForwardItemType.FAVORITE_TYPE,
                        null,
                        false
                    )
                    favoriteItemInfoList.add(itemInfo)
                } else {
                    val itemInfo = ForwardItemInfo(
                        contacts[i].identifire,
                        contacts[i],
                        null,
                        ForwardItemInfo.ForwardItemType.CONTACT_TYPE,
                        null,
                        false
                    )
                    contactItemInfoList.add(itemInfo)
                }
            }
        }
        Logger.info(TAG, "getDataSource -> contact LIST FINISH")
        val createConversationItemInfo = ForwardItemInfo(
            "0", null, null,
            ForwardItemInfo.ForwardItemType.CREATE_CONTACT_TYPE, null, false
        )
        if (AppConstants.isFlagN) {
            val youTitle = ForwardItemInfo(
                "0", null, null,
                ForwardItemInfo.ForwardItemType.TITLE_TYPE,
                MainApplication.context.getString(R.string.you),
                false
            )
            dataSource.add(youTitle)
            val item = ForwardItemInfo(
                "0", null, meConv,
                ForwardItemInfo.ForwardItemType.PERSONAL_TYPE, null, false
            )
            dataSource.add(item)
        }
        if (favoriteItemInfoList.size > 0) {
            val favoriteTitle = ForwardItemInfo(
                "0", null, null,
                ForwardItemInfo.ForwardItemType.TITLE_TYPE,
                getString(R.string.favorites),
                false
            )
            dataSource.add(favoriteTitle)
        }
        // Adding an empty list is harmless, so entries are appended whether or not a title was
        // added.
        dataSource.addAll(favoriteItemInfoList)
        if (chatItemInfoList.size > 0) {
            val favoriteTitle = ForwardItemInfo(
                "0", null, null,
                ForwardItemInfo.ForwardItemType.TITLE_TYPE,
                getString(R.string.recent_chats),
                false
            )
            dataSource.add(favoriteTitle)
        }
        dataSource.addAll(chatItemInfoList)
        if (contactItemInfoList.size > 0) {
            val favoriteTitle = ForwardItemInfo(
                "0", null, null,
                ForwardItemInfo.ForwardItemType.TITLE_TYPE,
                getString(R.string.indicator_contacts),
                false
            )
            dataSource.add(favoriteTitle)
        }
        dataSource.addAll(contactItemInfoList)
        Logger.info(TAG, "getDataSource -> FINISH")
    }

    /**
     * Does nothing when the fragment is detached or has no context. Otherwise it posts the reload
     * to the main handler and updates verticalAdapter, which onCreateView builds only in FORWARD
     * mode.
     */
    fun notifyListChanged() {
        if (!isAdded || context == null) return
        MainApplication.mainHandler.post {
            loadDataSource()
            verticalAdapter.setDataSource(dataSource)
            verticalAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Null or empty text restores the full dataSource in the adapter for the current mode.
     * Otherwise dataSource is walked in order. A title row is held back and added just before the
     * first match in its section, then cleared, so sections with no match lose their titles. For
     * example, searching ann over [Favorites, Anna, Bob, Contacts, Joe] gives [Favorites, Anna].
     */
    fun filterItems(text: String?) {
        if (text != null && text.isNotEmpty()) {
            val searchString = text.lowercase(Locale.getDefault())
            val filteredList: LinkedList<ForwardItemInfo> = LinkedList<ForwardItemInfo>()
            var contactTitle: ForwardItemInfo? = null
            var favoriteTitle: ForwardItemInfo? = null
            var recentChatTitle: ForwardItemInfo? = null

            for (item in dataSource) {
                // Only favorite, contact and chat rows can match; the personal row never appears
                // in results.
                if (item.contentType == ForwardItemInfo.ForwardItemType.FAVORITE_TYPE || item.contentType == ForwardItemInfo.ForwardItemType.CONTACT_TYPE || item.contentType == ForwardItemInfo.ForwardItemType.CHAT_TYPE) {
                    if (item.contact?.name != null) {
                        var contactName = item.contact!!.name!!.lowercase(Locale.getDefault())
                        // The name is matched case-insensitively. Numbers are matched as plain
                        // substrings of fullNumber, number and e164Number, so the typed text has
                        // to match the stored form, including any plus or spacing.
                        if (contactName.contains(searchString)) {

                            if (item.contentType == ForwardItemInfo.ForwardItemType.CONTACT_TYPE && contactTitle != null) {
                                filteredList.add(contactTitle)
                                contactTitle = null
                            } else if (item.contentType == ForwardItemInfo.ForwardItemType.FAVORITE_TYPE && favoriteTitle != null) {
                                filteredList.add(favoriteTitle)
                                favoriteTitle = null
                            }
                            filteredList.add(item)
                        } else if (item.contact!!.contactNumbers.size > 0) {
                            for (number in item.contact!!.contactNumbers) {
                                if (number.fullNumber!!.contains(searchString)) {

                                    if (item.contentType == ForwardItemInfo.ForwardItemType.CONTACT_TYPE && contactTitle != null) {
                                        filteredList.add(contactTitle)
                                        contactTitle = null
                                    } else if (item.contentType == ForwardItemInfo.ForwardItemType.FAVORITE_TYPE && favoriteTitle != null) {
                                        filteredList.add(favoriteTitle)
                                        favoriteTitle = null
                                    }
                                    filteredList.add(item)
                                    break
                                } else if (number.number != null && number.number!!.contains(
                                        searchString
                                    )
                                ) {

                                    if (item.contentType == ForwardItemInfo.ForwardItemType.CONTACT_TYPE && contactTitle != null) {
                                        filteredList.add(contactTitle)
                                        contactTitle = null
                                    } else if (item.contentType == ForwardItemInfo.ForwardItemType.FAVORITE_TYPE && favoriteTitle != null) {
                                        filteredList.add(favoriteTitle)
                                        favoriteTitle = null
                                    }
                                    filteredList.add(item)
                                    break
                                } else if (number.e164Number != null && number.e164Number!!.contains(
                                        searchString
                                    )
                                ) {

                                    if (item.contentType == ForwardItemInfo.ForwardItemType.CONTACT_TYPE && contactTitle != null) {
                                        filteredList.add(contactTitle)
                                        contactTitle = null
                                    } else if (item.contentType == ForwardItemInfo.ForwardItemType.FAVORITE_TYPE && favoriteTitle != null) {
                                        filteredList.add(favoriteTitle)
                                        favoriteTitle = null
                                    }
                                    filteredList.add(item)
                                    break
                                }
                            }
                        }
                    } else if (item.conversation != null) {
                        var chatName = item.conversation!!.name
                        if (chatName != null) {
                            chatName = chatName.lowercase(Locale.getDefault())
                            if (chatName.contains(searchString)) {
                                if (item.contentType == ForwardItemInfo.ForwardItemType.CHAT_TYPE && recentChatTitle != null) {
                                    filteredList.add(recentChatTitle)
                                    recentChatTitle = null
                                }
                                filteredList.add(item)
                                // Once the name matches, the number checks are skipped so the row
                                // is not added twice.
                                continue
                            }
                        }
                        if (item.conversation!!
                                .e164number != null && item.conversation!!.e164number!!.contains(
                                searchString
                            )
                        ) {
                            if (item.contentType == ForwardItemInfo.ForwardItemType.CHAT_TYPE && recentChatTitle != null) {
                                filteredList.add(recentChatTitle)
                                recentChatTitle = null
                            }
                            filteredList.add(item)
                        } else {
                            var displayNumber = item.conversation?.displayNumber
                            if (displayNumber != null && displayNumber.contains(searchString)) {
                                if (item.contentType == ForwardItemInfo.ForwardItemType.CHAT_TYPE && recentChatTitle != null) {
                                    filteredList.add(recentChatTitle)
                                    recentChatTitle = null
                                }
                                filteredList.add(item)
                            }
                        }
                    }
                } else if (item.contentType == ForwardItemInfo.ForwardItemType.TITLE_TYPE) {
                    // Titles are recognized by text, so they must match the strings loadDataSource
                    // used.
                    if (item.text == getString(R.string.favorites)) {
                        favoriteTitle = item
                    }
                    if (item.text == getString(R.string.recent_chats)) {
                        recentChatTitle = item
                    }
                    if (item.text == getString(R.string.indicator_contacts)) {
                        contactTitle = item
                    }
                }
            }
            // FORWARD mode shows the filtered rows at once; the contact lookup fallback and the
            // search row apply only to the transfer list.
            if (mode == ForwardMode.FORWARD) {
                verticalAdapter.setDataSource(filteredList)
                return
            }
            // When no listed row matches, rows whose contact is returned by the contact search are
            // collected instead.
            if (filteredList.size == 0) {
                collectMatchingItems(searchString, filteredList)
            }
            // When there are results, rows of SEARCH_TYPE are taken out.
            if (filteredList.size > 0) {
                var i = 0
                val size = filteredList.size - 1

                while (i <= size) {
                    if (filteredList[i].contentType == ForwardItemInfo.ForwardItemType.SEARCH_TYPE) {
                        filteredList.removeAt(i)
                    }
                    if (i == size) break
                    i++
                }
            } else {
                // Adds one row with no contact whose text is the search string. Picking it takes
                // the no-contact branch of onContactSelected, which checks the typed text as a
                // number with the server.
                filteredList.add(
                    ForwardItemInfo(
                        "1000",
                        null,
                        null,
                        ForwardItemInfo.ForwardItemType.SEARCH_TYPE,
                        searchString,
                        false
                    )
                )
            }
            transferVerticalAdapter.updateDataSource(filteredList)
        } else {
            if (mode == ForwardMode.FORWARD) verticalAdapter.setDataSource(dataSource)
            else transferVerticalAdapter.updateDataSource(dataSource)
        }
    }

    /**
     * Removes every observer registered for this fragment; onDestroyView calls it.
     */
    fun unregisterEvents() {
        NotificationCenter.getInstance().removeObserver(this)
    }

    /**
     * Transfer-mode pick. It stores the position and the adapter's current list for
     * checkContactAndSend. A contact with an identifire is reloaded through serviceHandler. With
     * several numbers, a dialog lets the user choose one. With one number, the confirm screen
     * opens directly. A row with no contact is checked with the server first.
     */
    override fun onContactSelected(position: Int?) {
        selectedIndex = position
        currentItems = transferVerticalAdapter.dataSource
        val contactInfo = currentItems!![position!!]
        var contact = contactInfo.contact
        // If the reload returns null, the row is handled as one with no contact, using its text.
        if (contact?.identifire != null && contact.identifire != "") contact =
            serviceHandler.getContact(contact.identifire)
        if (contact != null) {
            val name = contact.name!!
            val contactNumbers = contact.contactNumbers

            if (contactNumbers.size > 1) {
                val builder: AlertDialog.Builder =
                    AlertDialogHelper.createAlertBuilder(getContext())
                builder.setAdapter(
                    AledtDialogAdapter(
                        context,
                        contact,
                        AledtDialogAdapter.ListType.ZANGI_CONTACTS
                    ),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // The chosen entry's label becomes the type. Its email, when
                            // non-empty, is shown in place of its number, while number always gets
                            // the phone field.
                            val type = contactNumbers[which].label ?: ""
                            val icon = if (TextUtils.isEmpty(contactNumbers[which].email)) contactNumbers.get(which).number else contactNumbers[which].email
                            val phone = contactNumbers[which].number
                            number = phone?:""

                            transferFragment =
                                ConfirmTransferFragment.newInstance(name, amount, icon.orEmpty(), type,position, messageText)
                            // replacer performs the fragment swap; without a replacer, the confirm
                            // screen is not shown.
                            replacer?.replaceFragment(transferFragment ?: throw NullPointerException())
                        }
                    })
                val dialog = builder.create()
                dialog.show()
                val window = dialog.window
                // The dialog width comes from AlertDialogHelper, and the height wraps the list.
                window!!.setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
                // The single entry is shown by its email when that is non-empty, otherwise by its
                // number; number still takes the phone field.
                val phoneNumbers = if (TextUtils.isEmpty(contactNumbers[0].email)) {
                    contactNumbers[0].number.orEmpty()
                } else {
                    contactNumbers[0].email.orEmpty()
                }
                val phone: String? = contactNumbers.get(0).number
                number = phone?:""
                val type = contactNumbers[0].label ?: ""
                transferFragment =
                    ConfirmTransferFragment.newInstance(name, amount, phoneNumbers, type,position, messageText)
                replacer?.replaceFragment(transferFragment ?: throw NullPointerException())
            }
        } else {
            // The row's text serves as both the name and the number, and a label is taken from a
            // matching contact number when there is one.
            val name: String = contactInfo.text!!
            val number = contactInfo.text!!
            val contactNumber = if (contactInfo.contact == null) null else
                contactInfo.contact?.contactNumbers?.find { it -> it.number == number }
            val type = contactNumber?.label ?: ""
            this.number = number

            // The number check runs off the main thread, and its outcome is shown on the UI
            // thread.
            Thread {
                val phoneNumbers = ArrayList<String?>()
                phoneNumbers.add(this.number)
                val r = HttpServiceImpl.getInstance().checkNumbers(phoneNumbers, false)
                getActivity()?.runOnUiThread {
                    if (r == null || !r.isOk) {
                        showInfoMessage(R.string.not_connected_system_error)
                        return@runOnUiThread
                    }
                    // The body is compared with INVALID before it is treated as a list. A
                    // non-empty list opens the confirm screen; an empty list shows
                    // titel_not_zangi_number.
                    if ((r.body as Any?) == "INVALID") {
                        showInfoMessage(R.string.invalid_number)
                    } else if ((r.body as List<*>).size > 0) {
                        transferFragment =
                            ConfirmTransferFragment.newInstance(
                                name,
                                amount,
                                number,
                                type,
                                position,
                                messageText
                            )
                        replacer?.replaceFragment(
                            transferFragment ?: throw NullPointerException()
                        )
                    } else {
                        showInfoMessage(R.string.titel_not_zangi_number)
                    }
                }
            }.start()
        }
    }

    /**
     * Uses the contact filter last saved under lastSelectedMenuOption, defaulting to
     * ZangiFilter.ALL, to search contacts. It then appends every dataSource row whose contact
     * identifire equals that of a match, in dataSource order.
     */
    fun collectMatchingItems(searchString: String?, filteredList: LinkedList<ForwardItemInfo>) {
        val contactFilterValue: Int =
            PreferencesService.getInstance().getInt("lastSelectedMenuOption", ZangiFilter.ALL.code)
        val matchingContacts: MutableList<Contact> =
            ContactUtils.ContactChangeNotifier.lookup.searchContacts(
                searchString,
                contactFilterValue,
                false
            )
        for (item in dataSource) {
            for (matchingContact in matchingContacts) {
                if (item.contact?.identifire != matchingContact.identifire) continue
                filteredList.add(item)
            }
        }
    }

    /**
     * Builds messagesToForward from the launching intent, in priority order: message ids looked up
     * through serviceHandler (ids not found are skipped), a non-empty message list,
     * pendingMessages, then a single message. It then sends to every selected row. With one
     * selection, that call opens the chat; with several, none does.
     */
    fun sendForward(mView: View) {
        val data = getActivity()?.getIntent()
        // The intent must carry this title as an Int, or the cast throws.
        val title = data?.getSerializableExtra(AppConstants.forwardMessageTitleKey) as Int
        if (title == R.string.forward_title_send_file) isFile = true

        val message =
            data?.getSerializableExtra(AppConstants.forwardMessageObjectKey) as ZangiMessage?
        val conversation = ZangiConversationManager.getCurrentConversation()
        forwardJids = data?.getStringArrayListExtra(AppConstants.forwardMessageIdsListKey)
        val forwardMessageList: ArrayList<*>? =
            data?.getSerializableExtra(AppConstants.forwardMessageObjectsKey) as ArrayList<ZangiMessage>?

        progressBar = mView.findViewById(R.id.progress_bar_rel)
        if (forwardJids != null) {
            messagesToForward = ArrayList(forwardJids!!.size)
            for (id in forwardJids!!) {
                val msg: ZangiMessage? = serviceHandler.getMessage(id)
                if (msg != null) {
                    messagesToForward!!.add(msg)
                }
            }
        } else if (forwardMessageList != null && forwardMessageList.size > 0) {
            messagesToForward = forwardMessageList as ArrayList<ZangiMessage>?
        } else {
            // Only the pendingMessages and single-message paths hide the progress bar and apply
            // the item limit.
            progressBar!!.visibility = View.GONE
            when {
                pendingMessages != null -> {
                    messagesToForward = pendingMessages
                }
                else -> {
                    if (message != null) {
                        messagesToForward = ArrayList<ZangiMessage>(1)
                        messagesToForward!!.add(message)
                    }
                }
            }
            // More than 30 messages shows gallery_selected_items_limit and returns without
            // sending. For example, 31 selected messages send nothing.
            if (messagesToForward != null && messagesToForward!!.size > 30) {
                Toast.makeText(
                    context,
                    context?.getString(R.string.gallery_selected_items_limit, 30),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        Logger.info(TAG, "FORWARD -> forward Item Count")
        // Iterating over a HashSet copy drops duplicate selections and keeps the loop independent
        // of any later change to selectedItems.
        for (forwardItemInfo in HashSet(verticalAdapter.selectedItems)) {
            if (forwardItemInfo?.conversation != null && forwardItemInfo.conversation!!.conversationJid != "") {
                // With several selections each send uses finish false, so the chat is not opened
                // and the closing is left to finishForwarding below.
                if (verticalAdapter.selectedItems.size > 1) {
                    forwardToConversation(forwardItemInfo.conversation, false)
                } else {
                    forwardToConversation(forwardItemInfo.conversation, true)
                    // Posted only for a single conversation pick.
                    NotificationCenter.getInstance().postNotification(
                        NotificationId.REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE,
                        null
                    )
                }
            } else if (forwardItemInfo?.contact != null) {
                // A contact selected with several numbers gets one forward per number, and none of
                // them opens a chat.
                if (forwardItemInfo.numbers.size > 1) {
                    for (number in forwardItemInfo.numbers) {
                        forwardToContact(number, forwardItemInfo.contact, false)
                    }
                } else if (forwardItemInfo.numbers.size > 0) {
                    val number = forwardItemInfo.numbers[0]
                    forwardToContact(number, forwardItemInfo.contact, true)
                }
            }
        }
        // Skipped after the blocked-contact dialog, so the user stays on the screen. Otherwise the
        // screen closes. The keyboard flag is set only when the same conversation is still current
        // and in group mode, and CLEAR_SELECTED_ITEMS is posted with an empty intent.
        if (!navigatedAway) {
            finishForwarding()
            val data = Intent()
            ZangiConversationManager
                .isKeyboardShown =
                (conversation == ZangiConversationManager
                    .getCurrentConversation() && ZangiConversationManager.isGroupMode)
            NotificationCenter.getInstance().postNotification(
                NotificationId.CLEAR_SELECTED_ITEMS,
                data
            )
        }
    }

    /**
     * The strip adapter shows verticalAdapter.selectedItems. A new check lands at the end, so the
     * last index is inserted and scrolled to with a 2 pixel offset. An uncheck needs a full
     * refresh because the removed index is not passed here.
     */
    override fun onItemCheckedChanged(position: Int, checked: Boolean) {
        if (checked) {
            horizontalAdapter.notifyItemInserted(verticalAdapter.selectedItems.size - 1)
            layoutManagerHorizontal.scrollToPositionWithOffset(
                verticalAdapter.selectedItems.size - 1,
                2
            )
        } else {
            horizontalAdapter.notifyDataSetChanged()
        }
        updateSandButton()
    }

    /**
     * Called from the strip: the row is deselected in the vertical list, then removed at that
     * position, and the rest are rebound so their positions stay right.
     */
    override fun onRemoveRequested(position: Int) {
        verticalAdapter.deselectItem(position)
        horizontalAdapter.notifyItemRemoved(position)
        horizontalAdapter.notifyItemRangeChanged(position, verticalAdapter.selectedItems.size)
        updateSandButton()
    }

    /**
     * The static contactInfoItem is set before the start, so AddContact opens with one empty
     * number field; 100 is the request code.
     */
    override fun onCreateContactRequested() {
        val model = AddContactItem()
        val intent = Intent(getContext(), AddContact::class.java)
        val numbers = ArrayList<String?>()
        numbers.add("")
        model.setNumbers(numbers)
        AddContact.contactInfoItem = model
        startActivityForResult(intent, 100)
    }

    /**
     * The id must parse to a number, or !! throws. A stored conversation is reused; otherwise a
     * new single chat is built. All screens are closed before it opens. isCall is not read.
     */
    override fun startCallOrChat(id: String, isCall: Boolean) {
        val jid = AppUtils.parsePhoneNumberWithoutPlus(id, AppUtils.getIdentityZipCode(), false)!!
        Logger.info(TAG, "!!!!!Start conversation with $jid")
        val conv = NotificationHelper.getInstance().storageService.getConversation(jid)
            ?: Conversation().apply {
                createSingleChat(jid)
            }
        ZangiConversationManager.closeAllScreens()
        HomeActivity.getInstance()?.let {
            ZangiConversationManager
                .openConversationScreen(conv, it, R.id.drawer_layout, null)
        } ?: run {
            ZangiConversationManager
                .openConversationScreen(conv, null, null, null)
        }
    }

    /**
     * While the view exists, contact list changes rebuild dataSource and refresh the adapter for
     * the current mode.
     */
    fun registerEvents() {
        NotificationCenter.getInstance().addObserver(
            this,
            NotificationId.CONTACT_LIST_CHANGED
        ) {
            loadDataSource()
            if (mode == ForwardMode.FORWARD) verticalAdapter.notifyDataSetChanged()
            else transferVerticalAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Order matters: loadDataSource runs before the adapters are built so they start with the full
     * list, and the observer is registered last. In FORWARD mode,
     * ZangiConversationManager.chatScreenRef points to this fragment.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        rootView =
            inflater.inflate(R.layout.message_forward_fragment, container, false).apply {
                sandButton = findViewById(R.id.sand_button) as FloatingActionButton
                // Inside apply, this is the inflated root, so sendForward finds the progress bar
                // within this fragment's view.
                sandButton.setOnClickListener { sendForward(this) }
                recyclerView = findViewById(R.id.forward_list) as RecyclerView
                val layoutManager = LinearLayoutManager(this@MessageForwardFragment.context)
                recyclerView.layoutManager = layoutManager

                loadDataSource()
                if (mode === ForwardMode.FORWARD) {
                    verticalAdapter = ForwardListAdapter(activity!!, dataSource).apply {
                        setDelegate(WeakReference(this@MessageForwardFragment))
                    }
                    recyclerView.adapter = verticalAdapter
                    verticalAdapter.setLayoutManager(WeakReference(layoutManager))
                    layoutManagerHorizontal =
                        LinearLayoutManager(this@MessageForwardFragment.context, LinearLayoutManager.HORIZONTAL, false)
                    recyclerViewHorizontal =
                        findViewById(R.id.horizontal_recycler) as RecyclerView
                    recyclerViewHorizontal.layoutManager = layoutManagerHorizontal
                    // A 6dp side padding, with clipToPadding off, lets strip items scroll through
                    // the padding area.
                    recyclerViewHorizontal.setPadding(
                        dipToPxInt(6),
                        0,
                        dipToPxInt(6),
                        0
                    )
                    recyclerViewHorizontal.clipToPadding = false
                    // Both adapters work on the same selectedItems list, which is why the check
                    // callbacks only notify the strip.
                    horizontalAdapter = ForwardHorizontalAdapter(this@MessageForwardFragment.context!!, verticalAdapter.selectedItems).apply {
                        setDelegate(WeakReference(this@MessageForwardFragment))
                    }
                    recyclerViewHorizontal.itemAnimator = DefaultItemAnimator()
                    recyclerViewHorizontal.adapter = horizontalAdapter
                    ZangiConversationManager.chatScreenRef = WeakReference(this@MessageForwardFragment)
                } else {
                    transferVerticalAdapter =
                        TransferContactAdapter(activity!!, dataSource).apply {
                            setCallback(this@MessageForwardFragment)
                        }
                    recyclerView.adapter = transferVerticalAdapter
                }
                registerEvents()
            }
        return rootView
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the static pendingMessages so that a later forward screen does not pick them up
        // again.
        pendingMessages = null
        unregisterEvents()
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
        // Clears the flag set by isNumberAllowed, so the next send can close the screen again.
        navigatedAway = false
    }

    /**
     * This returns false and shows the blocked-contact dialog when the number is on the block
     * list. navigatedAway then stops sendForward from closing the screen.
     */
    fun isNumberAllowed(number: String?, activity: Activity): Boolean {
        if (NotificationHelper.getInstance().blockListService.getBlockedNumber(number) != null) {
            navigatedAway = true
            CallHelper.showBlockedContactDialog(activity, number, null)
            return false
        }
        return true
    }

    /**
     * FORWARD builds the selection list and send button; TRANSFER builds the transfer list.
     */
    enum class ForwardMode(code: Int) {
        FORWARD(0),
        TRANSFER(1),
    }

    /**
     * Confirm screen opened last; sendTransfer shows its progress bar while the request runs.
     */
    var transferFragment: ConfirmTransferFragment? = null

    /**
     * Snapshot of the transfer adapter's rows taken in onContactSelected; checkContactAndSend
     * indexes it with selectedIndex.
     */
    private var currentItems: List<ForwardItemInfo>? = null

    /**
     * Set by the host; it carries out the switch to the confirm screen.
     */
    var replacer: FragmentReplacer? = null

    interface FragmentReplacer {
        fun replaceFragment(fragment: Fragment?)
    }

    /**
     * Needs onContactSelected to have run first, since it reads currentItems and selectedIndex
     * with !!. A row with a contact sends to the stored number. A row without one is checked
     * locally and then, if needed, with the server. Every path returns false; the transfer outcome
     * arrives later through sendTransfer.
     */
    fun checkContactAndSend(): Boolean {
        val contact = currentItems!![selectedIndex!!]?.contact
        when {
            contact != null -> {
                sendTransfer(number, contact)
            }
            else -> {
                val name = currentItems!![selectedIndex!!].text!!
                val number: String? = when {
                    // For example, 12345 is used as it stands, while +12345 or 012345 is parsed
                    // with the identity zip code.
                    !name.startsWith("+") && name[0] != '0' -> name
                    else -> AppUtils.parsePhoneNumberWithoutPlus(
                        name,
                        AppUtils.getIdentityZipCode(),
                        false
                    )
                }
                // A known number with isZangi equal to 1 is sent at once; a known number with any
                // other value does nothing. Only unknown numbers reach the server.
                val contactNumber = serviceHandler.getContactNumber(number)
                if (contactNumber == null) {
                    Thread {
                        val phoneNumbers = ArrayList<String?>()
                        phoneNumbers.add(number)
                        val r =
                            HttpServiceImpl.getInstance().checkNumbers(phoneNumbers, false)
                        // The thread is off the main thread, so every UI call is posted to the
                        // main handler, and most of them only when activity was non-null at the
                        // time of the check.
                        val handler = MainApplication.mainHandler

                        when {
                            r == null || !r.isOk -> {
                                when {
                                    activity != null -> handler.post {
                                        showInfoMessage(
                                            R.string.not_connected_system_error
                                        )
                                    }
                                }
                            }
                            (r.body as Any?) == "INVALID" -> {
                                if (activity != null) handler.post {
                                    showInfoMessage(
                                        R.string.invalid_number
                                    )
                                }
                            }
                            (r.body as List<*>).size > 0 -> {
                                handler.post {
                                    // The transfer is started even when the name matches a saved
                                    // contact; in that case could_not_add_blocked_num is also
                                    // shown.
                                    sendTransfer(name, null)
                                }
                                if (NotificationHelper.getInstance().contactService.findContactByNumber(
                                        name
                                    ) != null
                                    && activity != null
                                ) {
                                    handler.post {
                                        showCustomToastRes(
                                            activity,
                                            R.string.could_not_add_blocked_num
                                        )
                                    }
                                }
                            }
                            else -> {
                                when {
                                    activity != null -> handler.post {
                                        showInfoMessage(
                                            R.string.titel_not_zangi_number
                                        )
                                    }
                                }
                            }
                        }
                    }.start()
                } else if (contactNumber.isZangi == 1) {
                    sendTransfer(name, null)
                }
                return false
            }
        }
        return false
    }

    /**
     * Called from onDestroyView.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Static storage shared by every instance, so messages survive until a forward screen is
     * created and reads them.
     */
    companion object {
        private var pendingMessages: ArrayList<ZangiMessage>? = null

        /**
         * Messages stored here are used by sendForward only when the intent carries no message ids
         * and no message list; onDestroyView clears them.
         */
        fun storePendingMessages(list: ArrayList<ZangiMessage>?) {
            pendingMessages = list
        }
    }

}
