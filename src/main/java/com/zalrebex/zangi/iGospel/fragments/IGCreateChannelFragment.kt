/*
 * Lets the user make a channel conversation free or paid with a price, registers it on the server,
 * and opens the chat when the server accepts it. The conversation comes in through the fragment
 * arguments. onCreateView builds the IGPaidChannelScreen and fills its currency label, either from
 * a stored code or from a background balance request. Tapping confirm runs applyAccessSettings,
 * and if that passes, createChannel. createChannel merges the stored record's ids into the group,
 * saves it, sends it with a ChannelCreateCallback and closes the hosting screens. The callback
 * posts the server reply to the main thread, which either opens the conversation or reports an
 * error.
 */
package com.zalrebex.zangi.iGospel.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.elloapp.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.managers.ChannelRoomManager
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.ZangiUserBalance
import com.zalrebex.zangi.core.model.sms.ChannelAccessType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.iGospel.screens.IGPaidChannelScreen
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseZangiFragment
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ZangiConversationManager
import com.zalrebex.zangi.screens.sms.ChannelErrorHandler

class IGCreateChannelFragment : BaseZangiFragment() {

    /**
     * Set from the "conversation" argument; applyAccessSettings writes the access type and price
     * into its channel before createChannel uses it.
     */
    private var conversation: Conversation? = null
    /**
     * The fragment's whole view; the price field, paid checkbox and currency label are all read
     * from it.
     */
    private var paidChannelScreen: IGPaidChannelScreen? = null
    private var confirmItem: MenuItem? = null
    /**
     * Main-thread handler that loadBalance uses to hand the fetched currency code from its worker
     * thread to the views.
     */
    private val mainHandler2 = Handler(Looper.getMainLooper())
    /**
     * Written from the background thread in loadBalance when the server returns a balance.
     */
    private var balance: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Null when no "conversation" argument was passed, in which case createChannel only logs
        // and returns.
        conversation = arguments?.getSerializable("conversation") as Conversation?
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.group_member_menu, menu)
        // Only the confirm action stays visible; the edit and leave items of the shared menu are
        // hidden.
        confirmItem = menu.findItem(R.id.confirm_button).setVisible(true)
        menu.findItem(R.id.edit_contact_button).setVisible(false)
        menu.findItem(R.id.leaveGroup_button).setVisible(false)
        confirmItem?.setIcon(R.drawable.confirm)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        paidChannelScreen = IGPaidChannelScreen(context!!)
        // Without this call onCreateOptionsMenu is never invoked and the confirm button never
        // appears.
        setHasOptionsMenu(true)
        // A stored, non-empty currency code is shown right away; an empty one starts a network
        // fetch that also stores the code.
        var currencyString: String = getServiceHandler().getGroupName(AppConstants.currencyCodeValueKey, "")
        if (currencyString.isEmpty()) {
            loadBalance(paidChannelScreen?.priceTextView, null)
        } else {
            paidChannelScreen?.priceTextView?.text = currencyString

        }
        return paidChannelScreen
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.confirm_button -> {
                // The keyboard is hidden and the channel created only after validation passes;
                // true is returned either way, so the tap is always consumed here.
                if (applyAccessSettings()) {
                    hideKeyboard2(paidChannelScreen?.priceEditText1)
                    createChannel()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Fetches the balance on a new thread, but only while the network service is connected;
     * offline, currencyString is cleared and the label is left alone. A null priceTextView returns
     * before any work.
     */
    private fun loadBalance(priceTextView: TextView?, view: View?) {
        if (priceTextView == null) {
            return
        }
        val roomManager = NotificationHelper.getInstance().networkService
        if (roomManager.isConnected) {
            object : Thread("get balance thread") {
                override fun run() {
                    super.run()
                    Logger.info("IGNewMessageFragment", "Balance request!!!!!!!!!!")

                    var result: ServiceResult<ZangiUserBalance>? = null
                    var currencySting: String? = null

                    try {
                        // A failure is only logged and leaves result null, so the main-thread post
                        // below still runs, with a null currency that changes nothing.
                        result = HttpServiceImpl.getInstance().getUserBalance(true)
                    } catch (e: Exception) {
                        Logger.error("IGNewMessageFragment", "Error" + e.message)
                    }

                    if (result != null && result.isOk && result.body != null && result.body?.balance != null) {
                        balance  = (result.body?.balance!!).toDouble()
                        // The currency code is stored only when none is stored yet, so the first
                        // successful fetch is the one kept.
                        if (getServiceHandler().getGroupName(AppConstants.currencyCodeValueKey, "").isEmpty()){
                            getServiceHandler().setGroupAvatar(AppConstants.currencyCodeValueKey,result.body?.currencyCode)
                        }
                        currencySting = result.body?.currencyCode
                    }
                    mainHandler2?.post(object : Runnable {
                        override fun run() {
                            Logger.debug("IGNewMessageFragment", "BALANCE = $currencySting")
                            if (null != currencySting) {
                                paidChannelScreen?.currencyString = currencySting!!
                                // The label is replaced only while it still reads "$", so text set
                                // elsewhere is not overwritten.
                                if (priceTextView.text == "$") {
                                    priceTextView.text = currencySting
                                }
                            }
                        }
                    })
                }
            }.start()
        }else{
            paidChannelScreen?.currencyString = ""
        }
    }




    /**
     * Returns false with an alert when "paid" is checked and the price is empty or not a number.
     * For example, "12.5" gives PAID with amount 12.5, while "abc" shows the alert. An unchecked
     * or missing checkbox gives FREE with amount 0.0.
     */
    private fun applyAccessSettings(): Boolean {
        if (paidChannelScreen?.paidCheckBox!= null && paidChannelScreen?.paidCheckBox!!.isChecked) {
            val text = paidChannelScreen?.priceEditText1?.text?.toString()
            if (text.isNullOrEmpty()) {
                showAlertMessage(R.string.error_message_chanel_empty_paind)
                return false
            }
            val price = text!!.toDoubleOrNull()
            if (price == null) {
                showAlertMessage(R.string.error_message_chanel_empty_paind)
                return false
            }

            conversation?.zangiGroup?.channel?.channelAccessType = ChannelAccessType.PAID
            conversation?.zangiGroup?.channel?.amount = price
        } else {
            conversation?.zangiGroup?.channel?.channelAccessType = ChannelAccessType.FREE
            conversation?.zangiGroup?.channel?.amount = 0.0
        }

        return true
    }


    /**
     * Does nothing beyond logging when conversation is null. The zangiGroup!! dereference throws
     * if the conversation has no group.
     */
    private fun createChannel() {
        if (conversation != null) {
            Logger.info("CREATE_CHANNEL", "channelConversation != null")
            var channelConversation = conversation
            val zangiGroup = channelConversation!!.zangiGroup!!
            zangiGroup.members = ""
            val channel = zangiGroup.channel
            // Looks up the stored conversation by the group's uid. When one is found, its group,
            // channel ids and configuration are copied in, so saving targets that stored record.
            var cc = getServiceHandler().findConversation(zangiGroup.filedUid,true)
            if (cc != null) {
                cc.channel = true
                zangiGroup.filedId = cc.zangiGroup!!.filedId
                channel.filedId = cc.zangiGroup!!.channel.filedId
                channel.filedUid = cc.zangiGroup!!.channel.filedUid
                channel.groupId = zangiGroup.filedId
                zangiGroup.configuration = cc.zangiGroup!!.configuration
                // Each member is pointed at the stored group id so that members stay attached to
                // the saved group.
                val size = zangiGroup.allMembers.size
                for (i in 0 until size) {
                    val member = zangiGroup.allMembers[i]
                    member.groupId = cc.zangiGroup!!.filedId
                }
                // members was emptied above, so the channel gets an empty member string; the count
                // comes from allMembers instead.
                channel.members = zangiGroup.members
                channel.membersCount = zangiGroup.allMembers.size
                val avatarSize = NewChannelFragment.getAvatarSize(zangiGroup)
                if (avatarSize > 0L) {
                    zangiGroup.setAvatarSize(avatarSize)
                    getServiceHandler().isGroupActive(zangiGroup)
                }
                NewChannelFragment.updateAvatar(true, zangiGroup.avatar, cc, context!!)
                getServiceHandler().saveChannel(channel)
                zangiGroup.channel = channel
                // A channel that still has no id after saving is recorded with channelId -1.
                val j = if (channel.filedId == null) -1L else channel.filedId!!
                zangiGroup.channelId = j
                getServiceHandler().isGroupActive(zangiGroup)
                cc.zangiGroup = zangiGroup
                cc.lastUpdateDate = System.currentTimeMillis()
                cc.group = true
                cc.channel = true
                getServiceHandler().isConversationEmpty(cc)
            }
            // The stored conversation, not the argument, is what the server request and the
            // callback receive.
            channelConversation = cc
            ChannelRoomManager.sendCreateChannelOnServer(channelConversation, "", getServiceHandler().getGroupName(AppConstants.currencyCodeValueKey, ""), ChannelCreateCallback(channelConversation))
            NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_ALL_CONVERSATIONS, null)
            // Each screen is closed in its own try block. A missing reference throws
            // NullPointerException, which is only logged, so the second finish still runs.
            try {
                EmptyActivity.getReference()!!.get()!!.finish()
            } catch (e: NullPointerException) {
                Logger.info("GroupChatContactsInfoScreen.TAG", e.toString())
            }
            try {
                BaseFragmentActivity.sInstance.finish()
            } catch (e: NullPointerException) {
                Logger.info("GroupChatContactsInfoScreen.TAG", e.toString())
            }
            return
        }
        Logger.info("CREATE_CHANNEL", "channelConversation == null")
    }

    private fun showMessage(stringId: Int) {
        showAlertMessage(stringId)
    }

    /** The chat opens on the home screen (which holds the conversation container); this screen closes. */
    private fun onConversationCreated(conversation: Conversation?) {
       ZangiConversationManager.openConversationScreen(conversation, HomeActivity.getInstance())
       activity?.finish()
    }


    /**
     * Callback handed to ChannelRoomManager; a null reply is treated as an empty map, which ends
     * up in ChannelErrorHandler with a null error.
     */
    private inner class ChannelCreateCallback(private val conversation: Conversation?) : Function1<Map<String, Any?>?, Unit> {
        override fun invoke(map: Map<String, Any?>?) {
            onCreateChannelResponse(map ?: emptyMap())
        }

        fun onCreateChannelResponse(map: Map<String, Any?>) {
            Logger.info("CREATE_CHANNEL", "sendCreateChannelOnServer response == $map")
            // The reply is handled on MainApplication's handler because handling it shows alerts
            // and opens screens.
            MainApplication.getHandler().post(ChannelResponseRunnable(map))
        }

        private inner class ChannelResponseRunnable(private val map: Map<String, Any?>) : Runnable {
            override fun run() {
                // A "connection" value of "error" shows the not-connected message and skips all
                // further checks.
                if (map["connection"] != null && map["connection"] == "error") {
                    showMessage(R.string.not_connected_system_error)
                    return
                }

                // Success means either no "error" entry or an error equal to NONE's ordinal, plus
                // a "roomName" matching the conversation's jid. For example, {roomName: jid} with
                // no error opens the chat. A different room name or any other error code falls
                // through to ChannelErrorHandler.
                if (map["error"] == null || map["error"] as Int? == ChannelRoomManager.ChannelErrorsEnum.NONE.ordinal) {
                    if (conversation != null && conversation.conversationJid == map["roomName"]) {
                        // For paid channels the conversation is marked visible before the chat
                        // opens.
                        if (conversation.zangiGroup != null && conversation.zangiGroup!!.channel != null && conversation.zangiGroup!!.channel.channelAccessType == ChannelAccessType.PAID) {
                            ZangiConversationManager.isConversationVisible = true
                        }
                        ZangiConversationManager.isChatPaused = conversation.isSensitiveChannel
                        onConversationCreated(conversation)
                        return
                    }
                }
                ChannelErrorHandler.instance.handleChannelError(context, map["error"])
            }
        }
    }
}
